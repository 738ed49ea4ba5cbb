package com.quaravex.nitro.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.DownloadRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class used to manage download files
 */
public class FileUtils {

    private final static String TAG = FileUtils.class.getSimpleName();

    public final static String PATH_EXTENSION_SEPARATOR = ".";
    public final static String BUNDLE_FOLDER_SUB_PATH = "fragment_bundles";
    public static final int MAXIMUM_FILE_NAME_LENGTH = 127;

    /**
     * All file locations below are resolved through the application context returned here.
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Returns the directory used to store the download object files.
     * This directory is external (on the memory card) if requested, otherwise on the internal memory.
     *
     * @param shouldSaveExternal Whether the external files directory should be used.
     * @return The directory for the download object files.
     */
    public static File getFileDirectory(boolean shouldSaveExternal) {
        if (shouldSaveExternal) {
            // getExternalFilesDir can return null when shared storage is unavailable, and
            // calculateDiskSpace accepts that null.
            return getApplicationContext().getExternalFilesDir(null);
        } else {
            return getApplicationContext().getFilesDir();
        }
    }

    public static File getCacheDirectory() {
        return getApplicationContext().getCacheDir();
    }

    /**
     * Creates the file in the download directory for the download object.
     *
     * @param item The download object.
     * @return The encoded file path.
     */
    public static File createDownloadFile(DownloadRequest item) {
        if (item == null)
            return null;
        // if the destination path is already set, we just have to create this file at destination path.
        if (!TextUtils.isEmpty(item.getDestinationFilePath()))
            return createFile(item.getDestinationFilePath());
        // else we search for a good place to create this file.
        return createDownloadFile(item.getArticleId(), item.getFileExtension(), item.isSavedExternal());
    }

    private static File createFile(String filePath) {
        File downloadFile = new File(filePath);
        // Only the parent directories are created; the file itself stays absent until a caller
        // writes it.
        if (!downloadFile.exists()) {
            File dirs = downloadFile.getParentFile();
            if (dirs != null) {
                // Make sure the path to the file exists
                dirs.mkdirs();
            }
        }
        return downloadFile;
    }

    public static String saveToCache(String fileName, String contents, String directoryName) {
        File cacheDirectory = getCacheDirectory();
        FileOutputStream fos = null;
        try {
            if (directoryName != null) {
                cacheDirectory = new File(cacheDirectory, directoryName);
            }
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdir();
            }
            File cacheFile = new File(cacheDirectory, fileName);
            // The old file is removed first, so the append-mode stream below starts empty and the
            // file holds only the new contents.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            fos = new FileOutputStream(cacheFile, true);
            // getBytes uses the platform default charset.
            fos.write(contents.getBytes());
            fos.close();
            return cacheFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            LoggerManager.error("Saving file to cache failed with: " + e.getMessage());
        } catch (IOException e) {
            LoggerManager.error("Saving file to cache failed with: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LoggerManager.error(e.getMessage());
                }
            }
        }
        // Null signals failure; on success the absolute path is returned.
        return null;
    }

    /**
     * Creates the encoded file path for the download object.
     *
     * @param articleId     The id of the article.
     * @param fileExtension The file extension.
     * @return File The encoded file path.
     */
    public static File createDownloadFile(String articleId, DownloadRequest.FileExtension fileExtension, boolean shouldSaveExternal) {
        // The name is "<articleId>.<extension>"; a missing extension gives a literal "null"
        // suffix, as in "42.null".
        return new File(getFileDirectory(shouldSaveExternal), String.format("%s%s%s", articleId, PATH_EXTENSION_SEPARATOR, fileExtension != null ? fileExtension.toString() : "null"));
    }

    /**
     * Returns the available disk space.
     *
     * @param directory File pointing to the given directory.
     * @return The available disk space in bytes.
     */
    public static long calculateDiskSpace(File directory) {
        // A null directory reports no free space, so callers treat it as full.
        if (directory == null)
            return 0;
        StatFs statFs = new StatFs(directory.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        // Only blocks available to the app count, not ones reserved for the system; 1000 blocks of
        // 4096 bytes give 4,096,000 bytes.
        return availableBlocks * blockSize;
    }

    /**
     * Returns the required space for the package download.
     *
     * @param packageSize  The package size of the file.
     * @param isOobPackage Whether the reduced number of copies may apply when an external SD card is available.
     * @return The space (in bytes) that should be available on disk before downloading the file.
     * <p>
     * if the flag is set and there is an external SD card available, the space required before installation = initial space required + 3 * package size
     * <p>
     * otherwise the space required before installation = initial space required + 4 * package size
     */

    public static long getRequiredSpaceBeforeInstallation(long packageSize, boolean isOobPackage) {
        // A zero size needs no reserve, so the initial bytes are skipped too and zero is returned.
        if (packageSize == 0) return 0;
        long spaceNeeded = FileUtils.getInitialRequiredBytes();
        // For a 100 MB package, the result is the initial bytes plus 300 MB when the flag is set
        // and a removable card is mounted, otherwise the initial bytes plus 400 MB.
        int numberOfCopies = isOobPackage && FileUtils.sdCardExists() ? 3 : 4;
        spaceNeeded += packageSize * numberOfCopies;
        return spaceNeeded;
    }

    /**
     * Checks if an external SD card is available.
     *
     * @return true if an external SD card is available, false otherwise.
     */
    public static boolean sdCardExists() {
        // Both conditions are needed: MEDIA_MOUNTED also holds for built-in emulated storage,
        // which is not removable.
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable();
    }

    public static long getFileFreeSpace(File file) {
        return file.getFreeSpace();
    }

    public static boolean checkStorageAvailabilityWhenSDCardExist(boolean saveExternally, long itemFileSize) {
        // saveExternally serves both as the directory choice and as the reduced-copies flag, so
        // the three-copy reserve applies only to external saves. The free space must be strictly
        // greater than the requirement.
        boolean goodMemorySpace = FileUtils.getFileFreeSpace(FileUtils.getFileDirectory(saveExternally)) > FileUtils.getRequiredSpaceBeforeInstallation(itemFileSize, saveExternally);
        //If sdCard exist and we use it, then we have to check if we have enough space available
        boolean goodMemoryExternalSpace = FileUtils.getFileFreeSpace(Environment.getExternalStorageDirectory()) > itemFileSize;
        return goodMemorySpace && goodMemoryExternalSpace;
    }


    private static long getInitialRequiredBytes() {
        long result;
        // The initial reserve is chosen by OS release band: 4.4 to 5.1 has its own value, and
        // every other release uses the pre-P value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // For 4.4 - 5.1
            result = getApplicationContext().getResources().getInteger(R.integer.initial_memory_space_pre_m);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // For 6.0 - 8.1
            result = getApplicationContext().getResources().getInteger(R.integer.initial_memory_space_pre_p);
        } else {
            // For 9.0 and newer, and for versions before 4.4
            result = getApplicationContext().getResources().getInteger(R.integer.initial_memory_space_pre_p);
        }
        return result;
    }

    /**
     * Reads the contents of a file.
     *
     * @param filePath The path of the file.
     * @return The contents of the file.
     */
    public static String readFile(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();

        FileInputStream fin = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        // Any failure returns whatever was read so far, possibly an empty string, so a missing
        // file and an empty file give the same result.
        try {
            File file = new File(filePath);
            fin = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fin);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // Every line gets the platform separator, so the result ends with one even when the
            // file did not, and original line endings are replaced.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.lineSeparator());
            }

        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (inputStreamReader != null) inputStreamReader.close();
                if (fin != null) fin.close();
                if (bufferedReader != null) bufferedReader.close();
            } catch (Exception e) {
                LoggerManager.error(e.getMessage());
            }
        }
        return stringBuilder.toString();
    }


    public static String readFileFromAssets(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();

        InputStream fin = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            AssetManager assetManager = getApplicationContext().getResources().getAssets();
            // ACCESS_UNKNOWN gives no read-pattern hint to the asset manager.
            fin = assetManager.open(fileName, AssetManager.ACCESS_UNKNOWN);
            inputStreamReader = new InputStreamReader(fin);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.lineSeparator());
            }

        } catch (Exception e) {
            LoggerManager.error("Reading asset " + fileName + " failed with: " + e.getMessage());
        } finally {
            try {
                if (inputStreamReader != null) inputStreamReader.close();
                if (fin != null) fin.close();
                if (bufferedReader != null) bufferedReader.close();
            } catch (Exception e) {
                LoggerManager.error(e.getMessage());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Deletes a file
     * @param filePath The path of the file.
     */
    public static boolean deleteFile(String filePath) {
        final File file = new File(filePath);
        // A missing or undeletable file gives false rather than an exception.
        return file.delete();
    }

    public static void clearFragmentsBundleCache() {
        File cacheDirectory = getCacheDirectory();
        final File bundleDirectory = new File(cacheDirectory, FileUtils.BUNDLE_FOLDER_SUB_PATH);
        // File.delete removes a directory only when it has no entries.
        File[] bundleFiles = bundleDirectory.listFiles();
        if (bundleFiles != null) {
            for (File bundleFile : bundleFiles) {
                bundleFile.delete();
            }
        }
        bundleDirectory.delete();
    }
}
