/*
 * Extracts zip archives, computes hex digests of files and assets, and lists or copies files out
 * of the app's assets; failures are passed to Consts.saveException and most are also logged
 * through DLog. unZip flattens entry paths, checks each target against the output directory with
 * isInsideDirectory, and calls deleteFiles to remove what it wrote if anything fails. The hash
 * methods open a file or asset and hand the stream to getHash(InputStream, String), which reads it
 * to the end and closes it. Methods that fail return false or null instead of throwing.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

public class Utils {
    static final String TAG = "Utils";

    /**
     * Unzip a file into the given directory
     * 
     * @param zipFileName name of the zip file inside outputDirectory
     * @param outputDirectory directory holding the zip file and receiving its entries
     * @return true on success, false if extraction failed
     */
    public static boolean unZip(String zipFileName, String outputDirectory) {
        // Paths of the files written so far, so they can be removed if a later entry fails.
        List<String> extractedFiles = new ArrayList<String>();
        String sep = File.separator;
        ZipInputStream in = null;
        BufferedOutputStream os = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(outputDirectory + zipFileName)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entries whose names contain __MACOSX or DS_Store anywhere are skipped, so folder
                // metadata from archives made on a Mac is not extracted.
                if (entry.getName().matches(".*__MACOSX.*") || entry.getName().matches(".*.DS_Store.*")) {
                    continue;
                }
                // Directory entries write nothing and no subdirectories are created, because every
                // file lands directly in outputDirectory.
                if (!entry.isDirectory()) {
                    String filename = entry.getName();

                    // Only the second path segment is kept, e.g. "docs/readme.txt" becomes
                    // "readme.txt"; with "a/b/c.txt" it becomes "b".
                    if (filename.matches(".*/.*")) {
                        String[] paths = filename.split("/");
                        filename = paths[1];
                    }

                    // Rejecting the entry throws into the IOException handler, which deletes files
                    // already extracted and returns false.
                    if (!isInsideDirectory(outputDirectory, new File(outputDirectory + sep + filename))) {
                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                    }

                    os = new BufferedOutputStream(new FileOutputStream(outputDirectory + sep + filename));
                    // The path is recorded before the bytes are written, so a partial file is removed too.
                    extractedFiles.add(outputDirectory + sep + filename);
                    int len;
                    byte buffer[] = new byte[8192];
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    // Closed per entry so each output file is complete before the next entry opens
                    // a new stream in os.
                    os.close();
                }
                in.closeEntry();
            }
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Consts.saveException(e);
            deleteFiles(extractedFiles);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Consts.saveException(e);
            deleteFiles(extractedFiles);
            return false;
        } finally {
            try {
                if (os != null) os.close();
                if (in != null) in.close();
            } catch (IOException e) {
                Consts.saveException(e);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "/data/out2" from passing as inside "/data/out".
     */
    private static boolean isInsideDirectory(String directory, File file) throws IOException {
        String base = new File(directory).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * The result of each delete is ignored, so a file that cannot be removed is left behind
     * without notice.
     */
    private static void deleteFiles(List<String> extractedFiles) {
        for (String file : extractedFiles) {
            File f = new File(file);
            f.delete();
        }
    }
    
    public static String getSha1Hash(String filePath) {
        return getHash(filePath, "SHA-1");
    }

    public static String getSha1HashFromAssets(AssetManager assetManager, String assetPath) {
        return getHashFromAssets(assetManager, assetPath, "SHA-1");
    }

    /**
     * Returns null when the asset cannot be opened; otherwise the result is whatever
     * getHash(InputStream, String) returns.
     */
    public static String getHashFromAssets(AssetManager assetManager, String assetPath, String algorithm) {
        InputStream is = null;
        try {
            is = assetManager.open(assetPath);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
            return null;
        }
        return getHash(is, algorithm);
    }

    /**
     * Returns null when the file cannot be opened, and a lowercase hex digest otherwise, 40
     * characters for SHA-1.
     */
    public static String getHash(String filePath, String algorithm) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
            return null;
        }
        return getHash(is, algorithm);
    }

    /**
     * Closing dis in the finally block also closes the caller's stream, so the stream cannot be
     * used after this call. Returns null when the algorithm is unknown or reading fails.
     */
    public static String getHash(InputStream is, String algorithm) {
        DigestInputStream dis = null;
        String hashStr = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            dis = new DigestInputStream(new BufferedInputStream(is), md);

            byte[] buff = new byte[8192];
            // The loop only drains the stream; DigestInputStream feeds each byte it reads into md.
            while (dis.read(buff) != -1)
                ;
            byte[] hash = md.digest();

            StringBuilder hashSb = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                int v = hash[i];
                // Bytes are signed, so -1 becomes 255 and is written as "ff".
                if (v < 0) {
                    v += 256;
                }
                String strHex = Integer.toHexString(v);
                // Pads single digits so each byte gives two characters, e.g. 10 becomes "0a"
                // rather than "a".
                if (v < 16) {
                    strHex = "0" + strHex;
                }
                hashSb.append(strHex);
            }
            hashStr = hashSb.toString();
        } catch (NoSuchAlgorithmException e) {
            Consts.saveException(e);
            DLog.e(TAG, "NoSuchAlgorithmException: " + e.toString());
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            DLog.e(TAG, "FileNotFoundException: " + e.toString());
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
        } catch (Exception e) {
            Consts.saveException(e);
            DLog.e(TAG, "Exception: " + e.toString());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Consts.saveException(e);
                    DLog.e(TAG, "IOException: " + e.toString());
                }
            }
        }
        return hashStr;
    }

    // Lists the files in the given assets folder, or null on error
    static String[] getAssetsFiles(Context context, String folder) {
        AssetManager as = context.getResources().getAssets();
        String[] files = null;
        try {
            files = as.list(folder);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
        }
        return files;
    }

    /**
     * The source is read from folder, a separator, then file, but the destination is dstFolder
     * joined directly with file, so dstFolder must end with a separator. Returns true only once
     * every byte has been written; an error while closing is logged but does not change the
     * result.
     */
    static boolean copyAssetsFile(Context context, AssetManager as, String folder, String file, String dstFolder) {
        boolean success = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = as.open(folder + File.separator + file);
            os = new FileOutputStream(dstFolder + file);
            byte[] data = new byte[2048];
            int len;
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }
            success = true;
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            DLog.e(TAG, "FileNotFoundException: " + e.toString());
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Consts.saveException(e);
                DLog.e(TAG, "IOException: " + e.toString());
            }
        }

        return success;
    }
}
