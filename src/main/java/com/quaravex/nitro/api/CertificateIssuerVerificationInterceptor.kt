package com.quaravex.nitro.api

import java.io.IOException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLPeerUnverifiedException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Okhttp3 certificate issuer verification interceptor. You can use this interceptor to enforce a
 * minimum standard of required certificate issuers.
 *
 * To protect against man-in-the-middle attacks, you can add the interceptor with a list of some
 * allowed CAs...
 */
class CertificateIssuerVerificationInterceptor
private constructor(private val hostIssuerLookup: Set<HostIssuerPair>) : Interceptor {

  /* Main API */
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    // The check runs after the response arrives, and an untrusted chain throws instead of the
    // response being returned.
    val response = chain.proceed(chain.request())
    try {
      validateCertificateIssuer(chain.request(), response)
    } catch (e: SSLPeerUnverifiedException) {
      response.close()
      throw e
    }
    return response
  }

  @Throws(SSLPeerUnverifiedException::class)
  private fun validateCertificateIssuer(request: Request, response: Response) {
    val hostName = request.url().host()
    // Hosts with no matching pattern, and responses without a TLS handshake, pass unchecked.
    val hostIssuerPair =
      findMatchingCertificateIssuer(hostName) ?: return // Skip if not found in lookup list
    val handshake = response.handshake() ?: return
    val certificates = handshake.peerCertificates() ?: return
    // Every certificate in the chain needs the trusted organisation in its issuer, not just the
    // leaf.
    for (cert in certificates) {
      if (cert is X509Certificate) {
        val issuerInfo = cert.issuerX500Principal.name
        if (!hostIssuerPair.isIssuerTrusted(issuerInfo)) {
          throw SSLPeerUnverifiedException(
            String.format("SSL Peer certificate for host=%s is not trusted.", hostName)
          )
        }
      }
    }
  }

  private fun findMatchingCertificateIssuer(hostname: String): HostIssuerPair? {
    // First match wins; toSet keeps insertion order, so earlier add calls take precedence.
    return hostIssuerLookup.firstOrNull { it.matches(hostname) }
  }

  data class HostIssuerPair(val pattern: String, val trustedIssuer: String) {

    fun matches(hostname: String): Boolean {
      return if (pattern.startsWith("**.")) {
        // With ** you can match zero or more segments
        val regex = pattern.length - 3
        // Example: "**.example.com" leaves an 11-char suffix; "api.example.com" gives startIndex 4
        // with '.' before it, and "example.com" gives 0, so both match.
        val startIndex = hostname.length - regex
        // ** also matches against an empty segment
        hostname.regionMatches(startIndex, pattern, 3, regex) &&
            (startIndex == 0 || hostname[startIndex - 1] == '.')
      } else if (pattern.startsWith("*.")) {
        // With * you can match one segment
        val regex = pattern.length - 1
        // Example: "*.example.com" keeps ".example.com" (12 chars); "api.example.com" gives
        // startIndex 3 with no dot before it, while "a.b.example.com" fails.
        val startIndex = hostname.length - regex
        hostname.regionMatches(startIndex, pattern, 1, pattern.length - 1) &&
            hostname.lastIndexOf('.', startIndex - 1) == -1
      } else {
        // Exact matching
        hostname == pattern
      }
    }

    fun isIssuerTrusted(issuerInfo: String): Boolean {
      return issuerInfo.contains("O=$trustedIssuer")
    }
  }

  class Builder {
    private val pairs: MutableList<HostIssuerPair> = ArrayList()

    fun add(pattern: String, trustedIssuer: String): Builder {
      pairs.add(newPair(pattern, trustedIssuer))
      return this
    }

    fun build(): CertificateIssuerVerificationInterceptor {
      return CertificateIssuerVerificationInterceptor(pairs.toSet())
    }
  }

  companion object {

    internal fun newPair(pattern: String, trustedIssuer: String): HostIssuerPair {
      // Only one leading "*." or "**." wildcard is allowed; any other asterisk throws
      // IllegalArgumentException.
      require(
        (pattern.startsWith("*.") && pattern.indexOf("*", 1) == -1) ||
            (pattern.startsWith("**.") && pattern.indexOf("*", 2) == -1) ||
            pattern.indexOf("*", 0) == -1
      ) { "Unexpected pattern: $pattern" }
      return HostIssuerPair(pattern, trustedIssuer)
    }
  }
}
