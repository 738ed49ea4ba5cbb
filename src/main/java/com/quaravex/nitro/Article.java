/*
 * Key names and static helpers for articles held as loosely typed maps from the backend. The
 * helpers check prices and purchase options, choose an artwork URL by class and aspect ratio, map
 * age ratings to label resources, read the user's rating, and merge a wallet item into the article
 * shape. Map values are cast directly, so each key must hold the expected type: prices and
 * purchase options are lists of maps, and artworks is an ArrayList. Apart from reading settings
 * and the state manager, the helpers keep no state.
 */
package com.quaravex.nitro;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Article {
  String ARTICLE = "article";
  String NAME = "name";
  String TYPE_ID = "typeId";
  String CONTENT_TYPE = "contentType";
  String CONTENT_TYPE_CLOUD_GAME = "CLOUD_GAME";
  String CONTENT_TYPE_GAME = "GAME";
  String CONTENT_TYPE_ONLINE_GAME = "ONLINE_GAME";
  String CONTENT_TYPE_VIDEO = "VIDEO";
  String COLLECTION_ID = "collectionId";
  String ITEM = "item";
  String ICON = "icon";
  String DURATION = "duration";
  String ARTWORKS = "additionalArtworks";
  String ARTWORKS_CLASS = "artworkClass";
  String ARTWORKS_SCREENSHOT = "SCREENSHOT";
  String ARTWORKS_ICON = "ICON";
  String APP_IDENTIFIER = "appIdentifier";
  String BUSINESS_MODEL_CATEGORY = "businessModelCategory";
  String BUSINESS_MODEL = "businessModel";
  String BUSINESS_MODEL_FREEMIUM = "FREEMIUM";
  String BUSINESS_MODEL_DOWNLOAD_TO_OWN = "DOWNLOAD_TO_OWN";
  String BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREE = "DOWNLOAD_TO_OWN_FREE";
  String BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM = "DOWNLOAD_TO_OWN_FREEMIUM";
  String BUSINESS_MODEL_DOWNLOAD_TO_OWN_VF = "DOWNLOAD_TO_OWN_VF";
  String BUSINESS_MODEL_SUBSCRIPTION_CONTINGENT = "SUBSCRIPTION_CONTINGENT";
  String BUSINESS_MODEL_SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD = "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD";
  String BUSINESS_MODEL_INAPP_PURCHASE = "INAPP_PURCHASE";
  String BUSINESS_MODEL_PRICE_PER_DOWNLOAD_AND_INAPP = "PRICE_PER_DOWNLOAD_AND_INAPP";
  String PRICE = "prices";
  String PRICE_TYPE = "priceType";
  String INSERTION_DATE = "insertionDate";
  String DEVELOPER_NAME = "developerName";
  String BINARY_SIZE = "binarySize";
  String PUBLISHER = "publisher";
  String TITLE = "title";
  String ID = "id";
  String DESCRIPTION = "description";
  String DEFAULT_IMAGE_URL = "defaultImageUrl";
  String AMOUNT = "amount";
  String CURRENCY = "currency";
  String AGGREGATED_LICENSE_INFO = "aggregatedLicenseInfo";
  String VALID_LICENSES = "validLicenses";

  String FULL_DELIVERY_URL = "fullDeliveryUrl";
  String DRMTTM = "drmTTM";

  String ENTRY_COUNT = "entryCount";

  String HAS_VALID_LICENSES = "hasValidLicenses";

  String AGE_RATING = "contentRating";
  String GENRES = "genres";
  String AVERAGE_SCORE = "averageScore";
  String RATING_AVERAGE = "ratingAverage";
  String NUMBER_OF_SCORES = "numberOfScores";
  String BINARY_DETAILS = "binaryDetails";
  String RELEASE_DATE = "releaseDate";
  String MARKETING_MESSAGE = "marketingMessage";
  String MARKETING_BADGES = "marketingBadges";
  String IS_AVAILABLE = "isAvailable";
  String IS_AVAILABLE_FOR_DEVICE = "isAvailableForDevice";
  String BADGE_TEXT = "badgeText";

  String ARTWORKS_BANNER = "BANNER";
  /**
   * Used when the caller asks for width 0, and as the width of fallback artwork URLs.
   */
  int DEFAULT_BANNER_ARTWORK_WIDTH = 768;


  String LICENSOR_NAME = "licensorName";
  String ORIGINAL_PPD_PRICE = "originalPPDPrice";
  String WALLET_ITEM_ID = "walletItemId";
  String FORMATTED_WALLET_PRICE = "formattedWalletPrice";
  String WALLET_ARTICLE_ID = "walletArticleId";
  String ATTR_KEY_ORIGINAL_EXTERNAL_ID = "OriginalExternalID";

  /**
   * These bounds replace the caller's bounds when min equals max, giving the window 1.7 ≤
   * width/height < 2.1.
   */
  float DEFAULT_MIN_ARTWORK_RATIO = 1.7f;
  float DEFAULT_MAX_ARTWORK_RATIO = 2.1f;

  String STATE = "articleState";
  String PARTNER_PRICE_CODE = "partnerPriceCode";

  String PURCHASE_ARTICLE_ID = "articleId";
  String PURCHASE_CAMPAIGN_ID = "campaignId";
  String PURCHASE_DEVICE_ID = "deviceId";
  String PURCHASE_DISTRIBUTION_CHANNEL = "distributionChannel";

  String PURCHASE_DISTRIBUTION_CHANNEL_APP = "APP";
  String PURCHASE_OPTION_TYPE_DTO = "DTO";
  String PURCHASE_OPTION_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
  String PURCHASE_OPTION_TYPE_FREE = "FREE";
  String PURCHASE_PRICE = "purchasePrice";

  String IS_ONLINE_GAME = "ONLINE_GAME";


  String ERROR_TYPE_WALLET_VALID_LICENSE_NOT_FOUND = "WALLET_VALID_LICENSE_NOT_FOUND";
  String USER_RATING = "userRating";
  String DOWNLOAD_PROGRESS = "downloadProgress";

  String GIVEN_SCORE = "givenScore";
  String GAME = "Game";

  static boolean hasPrice(Map<String, Object> article) {
    // Only the key's presence is checked, so a key holding null still counts as having a price.
    return article.containsKey(PRICE);
  }

  static ArrayList<HashMap<String, Object>> getPrice(HashMap<String, Object> article) {
    // Returns null when the key is absent.
    return (ArrayList<HashMap<String, Object>>) article.get(PRICE);
  }

  static boolean hasIAP(HashMap<String, Object> article) {
    // True when any price entry's business model is PRICE_PER_DOWNLOAD_AND_INAPP, FREEMIUM or
    // DOWNLOAD_TO_OWN_FREEMIUM.
    return hasPrice(article) && Utils.contains(getPrice(article),
      item -> BUSINESS_MODEL_PRICE_PER_DOWNLOAD_AND_INAPP.equals(item.get(BUSINESS_MODEL))
        || BUSINESS_MODEL_FREEMIUM.equals(item.get(BUSINESS_MODEL))
        || BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM.equals(item.get(BUSINESS_MODEL)));
  }

  /**
   * Search the array with artworks for the object which type equals artworkType.
   * @param artworkType Artwork type.
   * @param maxRatio Maximum value of (width / height)
   * @param minRatio Minimum value of (width / height)
   * @param desiredWidth Desired image width
   * @return Artwork url.
   */
  static String getArtworkUrl(HashMap item, String artworkType, float minRatio, float maxRatio, int desiredWidth) {
    if (item == null || !item.containsKey(Article.ARTWORKS) || !(item.get(Article.ARTWORKS) instanceof ArrayList)) {
      if (Utils.getObjectForKeyPath(item, ARTICLE + "." + DEFAULT_IMAGE_URL) != null) {
        return NitroApplication.getInstance().getSettingsManager().getDefaultHttpScheme()
          + ":" + Utils.getObjectForKeyPath(item, ARTICLE + "." + DEFAULT_IMAGE_URL);
      } else {
        return null;
      }
    }

    ArrayList artworks = (ArrayList)item.get(Article.ARTWORKS);

    // Equal bounds, such as 0 and 0, mean no ratio was given, so the defaults 1.7 and 2.1 are
    // used.
    if (minRatio == maxRatio) {
      minRatio = DEFAULT_MIN_ARTWORK_RATIO;
      maxRatio = DEFAULT_MAX_ARTWORK_RATIO;
    }

    if (desiredWidth == 0) {
      desiredWidth = DEFAULT_BANNER_ARTWORK_WIDTH;
    }

    HashMap contender = null;
    // Keeps the widest artwork that matches the type and ratio window. Entries that are not maps
    // are skipped. A tie, or a missing width on either side, keeps the earlier contender.
    for (Object artwork : artworks) {
      if (!(artwork instanceof HashMap)) {
        continue;
      }
      HashMap artObj = (HashMap) artwork;
      HashMap matchedArtwork = getMatchedArtwork(artObj, artworkType, minRatio, maxRatio);
      if (matchedArtwork != null) {
        if (contender == null) {
          contender = matchedArtwork;
        } else {
          if (matchedArtwork.get("width") != null
            && contender.get("width") != null
            && (Float.valueOf(String.valueOf(matchedArtwork.get("width"))) > Float.valueOf(String.valueOf(contender.get("width"))))) {
            contender = matchedArtwork;
          }
        }
      }
    }

    if (contender != null && contender.get("width") != null && contender.get("height") != null) {
      float ratio = Float.valueOf(String.valueOf(contender.get("width")))
        / Float.valueOf(String.valueOf(contender.get("height")));
      // The height keeps the contender's shape. A 1920×1080 contender has ratio 1.777…, so with
      // desiredWidth 768 the height is round(768 / 1.777…) = 432.
      int height = Math.round(desiredWidth / ratio);
      return Utils.generateImageUrlFromTemplate(String.valueOf(contender.get("templateUrl")), desiredWidth, height);
    }

    // fallback
    for (Object objArtwork : artworks) {
      if (!(objArtwork instanceof HashMap)) {
        continue;
      }
      HashMap artworkMap = (HashMap) objArtwork;
      // When nothing passed the ratio check, or the best match lacks a width or height, the first
      // artwork of the requested class is used at 768×384, whatever its ratio.
      if (artworkType.equals(artworkMap.get(Article.ARTWORKS_CLASS))) {
        return Utils.generateImageUrlFromTemplate(
          String.valueOf(artworkMap.get("templateUrl")),
          DEFAULT_BANNER_ARTWORK_WIDTH,
          DEFAULT_BANNER_ARTWORK_WIDTH / 2);
      }
    }

    return null;
  }

  // Artworks
  /**
   * Check if artwork matches certain parameters.
   * @param artwork Item from artworks array.
   * @param artworkType Artwork type.
   * @param maxRatio Maximum value of (width / height)
   * @param minRatio Minimum value of (width / height)
   * @return artwork HashMap or null.
   */
  static HashMap getMatchedArtwork(HashMap artwork, String artworkType, float minRatio, float maxRatio) {
    // An empty type, or an artwork of a different class, never matches.
    if (TextUtils.isEmpty(artworkType) || !artworkType.equals(artwork.get(Article.ARTWORKS_CLASS))) {
      return null;
    }

    // Width and height must both be present and numeric; otherwise the artwork does not
    // match.
    float ratio;
    try {
      // Only non-numeric text throws here. A height of 0 gives Infinity or NaN instead, and either
      // fails the range check below.
      ratio = Float.valueOf(String.valueOf(artwork.get("width")))
        / Float.valueOf(String.valueOf(artwork.get("height")));
    } catch (NumberFormatException e) {
      return null;
    }
    // The lower bound is inclusive and the upper one exclusive. With the defaults, 1680×800 gives
    // exactly 2.1 and is rejected.
    if (ratio >= minRatio && ratio < maxRatio) {
      return artwork;
    }

    return null;
  }

  static int getAgeRatingResourceId(Integer integer) {
    if (integer == null) {
      return -1;
    }

    // The index is the rating divided by 10 using integer division. Ratings 0–9 map to the first
    // label, 10–19 to the second, 20–29 to the third and 30–39 to the fourth, and 40–69 all map to
    // the last label.
    final int[] ARRAY_AGE_RATING_LABEL_RESOURCES = new int[] {
      R.string.gameAgeRatingLabelUsk0,
      R.string.gameAgeRatingLabelUsk6,
      R.string.gameAgeRatingLabelUsk12,
      R.string.gameAgeRatingLabelUsk16,
      R.string.gameAgeRatingLabelUsk18,
      R.string.gameAgeRatingLabelUsk18,
      R.string.gameAgeRatingLabelUsk18
    };

    // A rating of 70 or more returns -1, the same as a null rating.
    if (integer / 10 < ARRAY_AGE_RATING_LABEL_RESOURCES.length) {
      return ARRAY_AGE_RATING_LABEL_RESOURCES[integer / 10];
    } else {
      return -1;
    }
  }

  static boolean isArticleFree(@Nullable Map<String, Object> article) {
    // Free when any purchase option has type FREE, whatever its business model.
    return isPurchaseOptionSingleType(article, PURCHASE_OPTION_TYPE_FREE, null);
  }

  static boolean isArticleFreemium(@Nullable Map<String, Object> article, @Nullable Map<String, Object> concretePrice) {
    // Freemium either through a FREE purchase option whose model is DOWNLOAD_TO_OWN_FREEMIUM, or
    // through the prices list of concretePrice containing that model.
    return isPurchaseOptionSingleType(article, PURCHASE_OPTION_TYPE_FREE, BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM)
      || containsPriceWithBusinessModel(concretePrice, BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM);
  }

  static boolean isPurchaseOptionSingleType(@Nullable Map<String, Object> article, @NonNull String purchaseOptionType, @Nullable String businessModel) {
    if (article == null) {
      return false;
    }

    // The "purchase" key holds the purchase options. A missing key means no option matches.
    Object purchaseList = article.get("purchase");
    if (purchaseList == null) {
      return false;
    }

    return Utils.contains((List<HashMap<String, Object>>) purchaseList,
      purchaseOption -> isPurchaseOptionOfType(purchaseOption, purchaseOptionType, businessModel));
  }

  static boolean isPurchaseOptionFree(HashMap<String, Object> purchaseOption) {
    return Article.isPurchaseOptionOfType(purchaseOption, PURCHASE_OPTION_TYPE_FREE, null);
  }

  static boolean isPurchaseOptionFreemium(HashMap<String, Object> purchaseOption) {
    return Article.isPurchaseOptionOfType(purchaseOption, PURCHASE_OPTION_TYPE_FREE, BUSINESS_MODEL_DOWNLOAD_TO_OWN_FREEMIUM);
  }

  static boolean isPurchaseOptionOfType(HashMap<String, Object> purchaseOption, @NonNull String purchaseOptionType, @Nullable String businessModel) {
    Object type = purchaseOption.get("type");
    Object businessModelValue = purchaseOption.get(Article.BUSINESS_MODEL);
    // equals is called on the non-null argument, so a missing "type" simply does not match.
    boolean typeMatches = purchaseOptionType.equals(type);

    // A null businessModel means the type alone decides.
    if (businessModel == null) {
      return typeMatches;
    }

    return typeMatches && businessModel.equals(businessModelValue);
  }

  static boolean containsPriceWithBusinessModel(@Nullable Map<String, Object> article, @NonNull String businessModel) {
    if (article == null) {
      return false;
    }

    if (!Article.hasPrice(article)) {
      return false;
    }

    // This is still null when the key exists but holds null, which the check below covers.
    ArrayList<HashMap<String, Object>> prices = (ArrayList<HashMap<String, Object>>) article.get(Article.PRICE);
    if (prices == null) {
      return false;
    }

    return Utils.contains(prices,
      price -> businessModel.equals(price.get(BUSINESS_MODEL)));
  }

  static int getUserRating(HashMap<String, Object> item) {
    Object rating = Utils.getObjectForKeyPath(item, USER_RATING + "." + GIVEN_SCORE);
    // A missing userRating.givenScore gives 0. Otherwise the value's string form must be integer
    // text, such as "4".
    return rating == null ? 0 : Integer.parseInt(String.valueOf(rating));
  }

  /**
   * Merges a wallet item with its reference article so it can be used like an article.
   */
  static void walletToArticle(HashMap data) {
    // rename article?.id and walletItem?.id
    data.put(Article.WALLET_ARTICLE_ID, data.get("id"));
    // The wallet item's own id is saved under walletArticleId before "id" is overwritten with
    // articleId. Reversing these two steps would lose the wallet id.
    data.put("id", data.get("articleId"));

    // Wallet items have a reference article and the wallet data. We're merging them here
    HashMap innerObj = (HashMap) data.get(Article.ARTICLE);

    // The reference article must be present under "article". Its attributes go first in the merged
    // list, followed by the wallet's attributes.
    List referenceAttr = (List) innerObj.get("attributes");
    List walletAttr = (List) data.get("attributes");

    List newAttrs = new ArrayList();
    if (referenceAttr != null && !referenceAttr.isEmpty()) {
      newAttrs.addAll(referenceAttr);
    }
    if (walletAttr != null && !walletAttr.isEmpty()) {
      newAttrs.addAll(walletAttr);
    }

    // keywords of the reference article are not taken over
    innerObj.remove("keywords");

    // putAll overwrites wallet keys that have the same name in the reference article. The merged
    // attributes are put back just after. Because the reference keywords were removed just before,
    // the wallet item's own keywords survive.
    data.putAll(innerObj);
    data.put("attributes", newAttrs);

    if (data.containsKey(Article.NAME)) {
      data.put(Article.TITLE, data.get(Article.NAME));
    }

    if (data.containsKey("defaultImageTemplateUrl")) {
      data.put("imageUrl", data.get("defaultImageTemplateUrl"));
    }

    if (data.containsKey(Article.DEVELOPER_NAME)) {
      data.put("subTitle", data.get(Article.DEVELOPER_NAME));
    }

    // appIdentifier is copied from item.appIdentifier to the top level only when it is non-empty.
    String appIdentifier = (String) Utils.getObjectForKeyPath(data, Article.ITEM + "." + Article.APP_IDENTIFIER);
    if (!TextUtils.isEmpty(appIdentifier)) {
      data.put(Article.APP_IDENTIFIER, appIdentifier);
    }

    if (data.containsKey("keywords")) {
      // The keyword list becomes a map from each keyword to itself, so ["a","b"] becomes {a=a,
      // b=b} and duplicates collapse. A null list gives an empty map.
      ArrayList<String> keywordArray = (ArrayList<String>) data.get("keywords");
      HashMap<String, String> converted = new HashMap<>();

      if (keywordArray != null) {
        for (String keyword : keywordArray) {
          converted.put(keyword, keyword);
        }
      }
      data.remove("keywords");
      data.put("keywords", converted);
    }

    // The state is computed last, so the state manager sees the fully merged fields.
    data.put(Article.STATE, Library.getStateManager().getWalletArticleState(data));
  }

  @Nullable
  static String getAttributeValueByName(@NonNull HashMap<String, Object> article, @NonNull String attributeName) {
    // The lookup runs over the article's "attributes" list.
    return Utils.getAttributeValueByName((List) article.get("attributes"), attributeName);
  }
}
