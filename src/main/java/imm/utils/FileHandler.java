package imm.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * For file operations
 */
public class FileHandler
{
    private static final String TAG = "FileHandler";

    // For image extensions
    private static final String IMAGE_EXT_BMP = "bmp";
    private static final String IMAGE_EXT_GIF = "gif";
    private static final String IMAGE_EXT_JPEG = "jpeg";
    private static final String IMAGE_EXT_JPG = "jpg";
    private static final String IMAGE_EXT_PNG = "png";
    private static final String IMAGE_EXT_HEIC = "heic";
    private static final String IMAGE_EXT_HEIF = "heif";
    private static final String IMAGE_EXT_WEBP = "webp";

    // For video extensions
    private static final String VIDEO_EXT_3GP = "3gp";
    private static final String VIDEO_EXT_MKV = "mkv";
    private static final String VIDEO_EXT_MP4 = "mp4";
    private static final String VIDEO_EXT_TS = "ts";
    private static final String VIDEO_EXT_WEBM = "webm";

    // For document extensions
    private static final String DOC_EXT_PDF = "pdf";
    private static final String DOC_EXT_HTML = "html";
    private static final String DOC_EXT_HTM = "htm";

     /**
     * Copy file from source to destination
     *
     * @param source  source file
     * @param dest  destination file
     * @throws IOException
     */
    public static void copy( File source,  File dest) throws IOException
    {
         InputStream is = new FileInputStream(source);

        try
        {
            // Opening truncates an existing dest. If this throws, the outer finally still closes
            // the input stream.
            OutputStream os = new FileOutputStream(dest);

            try
            {
                byte[] buf = new byte[1024];
                int len;

                // FileInputStream returns -1 at end of file, which ends the loop.
                while ((len = is.read( buf)) > 0)
                {
                    os.write( buf, 0, len);
                }

                os.flush();
            } finally
            {
                os.close();
            }

        } finally
        {
            is.close();
        }
    }

    /**
     * Check whether input extension is for image file or not
     *
     * @param fileName file name
     * @return true : valid image file, otherwise false
     */
    public static boolean isImageExtension( String fileName) {
        // getExtension returns the part after the last dot, without the dot, and "" when there is
        // none. "a.tar.JPG" matches through "JPG" because the comparison ignores case.
        String ext = FilenameUtils.getExtension( fileName);

        if (ext == null || ext.isEmpty()) {
            return false;
        }

        return  IMAGE_EXT_BMP.equalsIgnoreCase( ext)
                || IMAGE_EXT_GIF.equalsIgnoreCase( ext)
                || IMAGE_EXT_JPEG.equalsIgnoreCase( ext)
                || IMAGE_EXT_JPG.equalsIgnoreCase( ext)
                || IMAGE_EXT_PNG.equalsIgnoreCase( ext)
                || IMAGE_EXT_HEIC.equalsIgnoreCase( ext)
                || IMAGE_EXT_HEIF.equalsIgnoreCase( ext)
                || IMAGE_EXT_WEBP.equalsIgnoreCase( ext);
    }

    /**
     * Check whether input extension is for video file or not
     *
     * @param fileName file name
     * @return true : valid video file, otherwise false
     */
    public static boolean isVideoExtension( String fileName) {
        String ext = FilenameUtils.getExtension( fileName);

        if (ext == null || ext.isEmpty()) {
            return false;
        }

        return  VIDEO_EXT_3GP.equalsIgnoreCase( ext)
                || VIDEO_EXT_MKV.equalsIgnoreCase( ext)
                || VIDEO_EXT_MP4.equalsIgnoreCase( ext)
                || VIDEO_EXT_TS.equalsIgnoreCase( ext)
                || VIDEO_EXT_WEBM.equalsIgnoreCase( ext);
    }

    /**
     * Check whether the extension of input file name is GIF or not
     *
     * @param fileName file name
     * @return true : valid GIF, otherwise false
     */
    public static boolean isGifExtension( String fileName) {
        String ext = FilenameUtils.getExtension( fileName);
        if (ext == null || ext.isEmpty()) {
            return false;
        }

        return IMAGE_EXT_GIF.equalsIgnoreCase( ext);
    }

    /**
     * Check whether the extension of input file name is PDF or not
     *
     * @param fileName file name
     * @return true : valid PDF, otherwise false
     */
    public static boolean isPdfExtension( String fileName) {
        String ext = FilenameUtils.getExtension( fileName);
        if (ext == null || ext.isEmpty()) {
            return false;
        }

        return DOC_EXT_PDF.equalsIgnoreCase( ext);
    }

    /**
     * Check whether the extension of input file name is HTML or not
     *
     * @param fileName file name
     * @return true : valid HTML, otherwise false
     */
    public static boolean isHtmlExtension( String fileName) {
        String ext = FilenameUtils.getExtension( fileName);

        if (ext == null || ext.isEmpty()) {
            return false;
        }

        return  DOC_EXT_HTML.equalsIgnoreCase( ext)
                || DOC_EXT_HTM.equalsIgnoreCase( ext);
    }

    /**
     * Get FileDescriptor object with a given file path
     *
     * @param filePath file path
     * @return FileDescriptor object; otherwise return null if something goes wrong
     */
    public static FileDescriptor getFileDescriptor(String filePath) {
        if (null != filePath &&
                !filePath.isEmpty()) {
            File file = new File( filePath);

            if (!file.isFile()) {
                return null;
            }

            try {
                FileInputStream fis = new FileInputStream( filePath);
                // Closing the stream would invalidate the returned descriptor, so it is not closed
                // here.
                return fis.getFD();
            } catch (Exception e) {
                Log.w(TAG, "getFileDescriptor(): " + e);
            }
        }

        // Returns null for a null or empty path, for a path that is not a regular file, and when
        // opening fails.
        return null;
    }

    /**
     * Create a new file with a given file path
     *
     * @param filePath file path
     * @return File object
     */
    public static File newFile( String filePath) {
        // File(String) throws on null, so null is mapped to the empty path instead.
        if (null == filePath) {
            filePath = "";
        }

        return new File( filePath);
    }

    /**
     * Create a new file with a given file parent path and a sub relative path
     *
     * @param parentPath file parent path
     * @param relativePath sub relative path
     * @return File object
     */
    public static File newFile( String parentPath, String relativePath) {
        // Both parts default to the empty string so the two-argument File constructor never
        // receives null.
        if (null == parentPath) {
            parentPath = "";
        }

        if (null == relativePath) {
            relativePath = "";
        }

        return new File( parentPath, relativePath);
    }

    /**
     * Rename the file extension to '.jpg'
     *
     * @param file the file object which needs to be renamed
     * @return the file object after renaming
     */
    public static File renameJpgExtension( File file) {
        if (null == file) {
            return null;
        }

        // This only builds a new File, and nothing on disk is renamed. "scan.png" becomes
        // "scan.jpg" in the same parent, and a file with no parent path gives a relative name.
        String name = FilenameUtils.removeExtension( file.getName()) + "." + IMAGE_EXT_JPG;

        return new File( file.getParent(), name);
    }

    /**
     * Check whether the file is exist or not
     * If yes, make a new file with a different name; otherwise return the original file
     *
     * @param file file object which is used to check whether it is exist or not
     * @return File object
     */
    public static File relocateFile( File file) {
        if (null == file) {
            return null;
        }

        // if the original file does not be existed
        if (!file.exists()) {
            return file;
        }

        // Numbered names are tried from 2 upward: "photo.jpg" gives "photo (2).jpg", then "photo
        // (3).jpg". The returned file is only checked to be absent; it is not created.
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            String name = FilenameUtils.removeExtension( file.getName()) + " (" + i + ")."
                    + FilenameUtils.getExtension( file.getName());

            File newFile = new File( file.getParent(), name);
            if (!newFile.exists()) {
                return newFile;
            }
        }

        // we could go to here only when there are too much files which are named as the same name
        return null;
    }

    /**
     * Move the source file to the destination (with a different file name)
     *
     * @param source source file which needs to be moved
     * @param destination destination file name
     * @return true : succeed ; otherwise false
     */
    public static boolean moveFile(File source, File destination) {
        try {
            // FileUtils.moveFile refuses to overwrite an existing destination, so that destination
            // is removed first. The removal happens only when the source exists, and it is not
            // undone if the move then fails.
            if (source.exists() && destination.exists()) {
                Log.w(TAG, "moveFile(): Remove exist dest " + destination.getAbsolutePath());
                delete( destination);
            }

            // A null source or destination ends in the NullPointerException catch and a false
            // result.
            FileUtils.moveFile( source, destination);

            return true;
        } catch (NullPointerException e) {
            Log.w(TAG, "moveFile(): " + e);
        } catch (IOException e) {
            Log.w(TAG, "moveFile(): " + e);
        }

        return false;
    }

    /**
     * Move the source file to the destination (with a different file name)
     *
     * @param source file path of source file which needs to be moved
     * @param destination file path of destination file name
     * @return true : succeed ; otherwise false
     */
    public static boolean moveFile(String source, String destination) {
        if (null == source || null == destination) {
            Log.w(TAG, "moveFile(): Invalid " + source + " " + destination);
            return false;
        }

        File sourceFile = new File( source);
        File destFile = new File( destination);
        return moveFile( sourceFile, destFile);
    }

    /**
     * Move the source folder to the destination
     *
     * @param source source folder which needs to be moved
     * @param destination destination folder
     * @return true : succeed ; otherwise false
     */
    public static boolean moveFolder( File source, File destination) {
        try {
            // The source folder becomes a child of the destination, which is created if missing.
            // Moving "/a/photos" into "/b" yields "/b/photos".
            FileUtils.moveDirectoryToDirectory( source, destination, true);
            return true;
        } catch (NullPointerException e) {
            Log.w(TAG, "moveFolder(): " + e);
        } catch (IOException e) {
            Log.w(TAG, "moveFolder(): " + e);
        }

        return false;
    }

    /**
     * Move the source folder to the destination
     *
     * @param source source folder which needs to be moved
     * @param destination destination folder
     * @return true : succeed ; otherwise false
     */
    public static boolean moveFolder( String source, String destination) {
        if (null == source || null == destination) {
            Log.w(TAG, "moveFolder(): Invalid " + source + " " + destination);
            return false;
        }

        File sourceFolder = new File( source);
        File destFolder = new File( destination);
        return moveFolder( sourceFolder, destFolder);
    }

    /**
     * Check whether the directory is exist or not
     *
     * @param dir directory which needs to be checked
     * @return true : yes ; otherwise false
     */
    public static boolean isDirectoryExist( File dir) {
        try {
            return null != dir && dir.exists() && dir.isDirectory();
        } catch (NullPointerException | SecurityException e) {
            Log.w(TAG, "isDirectoryExist(): " + e);
        }

        return false;
    }

    /**
     * Check whether the directory is exist or not
     *
     * @param dirPath directory path which needs to be checked
     * @return true : yes ; otherwise false
     */
    public static boolean isDirectoryExist( String dirPath) {
        try {
            // new File(null) throws NullPointerException, which is caught and gives false.
            File dir = new File( dirPath);
            return dir.exists() && dir.isDirectory();
        } catch (NullPointerException | SecurityException e) {
            Log.w(TAG, "isDirectoryExist(): " + e);
        }

        return false;
    }

    /**
     * Load the binary content of a file
     *
     * @param sourcePath source file path
     * @return the binary content of the file
     */
    public static byte[] loadBytes( String sourcePath) {
        if (null == sourcePath) {
            return null;
        }

        try {
            return FileUtils.readFileToByteArray( new File( sourcePath));
        } catch (IOException e) {
            Log.w(TAG, "loadBytes(): " + e);
        }

        return null;
    }

    /**
     * Load the text content of a file
     *
     * @param sourcePath source file path
     * @return the text content of the file
     */
    public static String loadText( String sourcePath) {
        if (null == sourcePath) {
            return null;
        }

        try {
            // Reads as UTF-8. Any read failure, including a missing file, returns null.
            return FileUtils.readFileToString( new File( sourcePath), "UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "loadText(): " + e);
        }

        return null;
    }

    /**
     * Load the text content of a file in lines
     *
     * @param sourcePath source file path
     * @return the text content of the file
     */
    public static List<String> loadLines( String sourcePath) {
        if (null == sourcePath) {
            return new ArrayList<>();
        }

        try {
            // Unlike loadBytes and loadText, a null path or a read failure yields an empty list,
            // never null.
            return FileUtils.readLines( new File( sourcePath), "UTF-8");
        } catch (NullPointerException e) {
            Log.w(TAG, "loadLines(): " + e);
        } catch (IOException e) {
            Log.w(TAG, "loadLines(): " + e);
        }

        return new ArrayList<>();
    }

    /**
     * Save text to a file based on a given path
     *
     * @param filePath file path which is used to save the text
     * @param text the given text
     * @return true: successful ; otherwise false
     */
    public static boolean save( String filePath, String text) {
        try {
            // A null encoding means the platform default charset. An existing file is overwritten,
            // and missing parent folders are created.
            FileUtils.writeStringToFile( new File( filePath), text, (String) null);

            return true;
        } catch (IOException e) {
            Log.w(TAG, "save(): Failure! " + filePath + " " + e);
        }

        return false;
    }

    /**
     * Save binary content to a file based on a given path
     *
     * @param filePath file path which is used to save the binary content
     * @param content the given binary content
     * @return true: successful ; otherwise false
     */
    public static boolean save( String filePath, byte[] content) {
        try {
            // An existing file is overwritten, and missing parent folders are created.
            FileUtils.writeByteArrayToFile( new File( filePath), content);

            return true;
        } catch (IOException e) {
            Log.w(TAG, "save(): Failure! " + filePath + " " + e);
        }

        return false;
    }

    /**
     * Save binary content to a file based on a given input Uri
     *
     * @param filePath file path which is used to save the binary content
     * @param uri     the given input Uri which is used to get the content
     * @return true: successful ; otherwise false
     */
    public static boolean save( String filePath, Uri uri) {
        try {
            File dstFile = new File( filePath);
            InputStream is = new BufferedInputStream( new FileInputStream( uri.getPath()));

            FileUtils.copyInputStreamToFile( is, dstFile);

            is.close();

            return true;
        } catch (IOException e) {
            Log.w(TAG, "save(): Failure! " + uri +  " >> " + filePath  + " " + e);
        }

        return false;
    }

    /**
     * Save binary content to a file based on a given input FileDescriptor
     *
     * @param filePath file path which is used to save the binary content
     * @param fd      the given input FileDescriptor which is used to get the content
     * @return true: successful ; otherwise false
     */
    public static boolean save( String filePath, FileDescriptor fd) {
        try {
            File dstFile = new File( filePath);
            InputStream is = new BufferedInputStream( new FileInputStream( fd));

            FileUtils.copyInputStreamToFile( is, dstFile);

            is.close();

            return true;
        } catch (IOException e) {
            Log.w(TAG, "save(): Failure! " + fd +  " >> " + filePath  + " " + e);
        }

        return false;
    }

    /**
     * Save the bitmap to a specified file
     *
     * @param bitmap   bitmap which needs to be saved
     * @param savePath saving file path
     * @return true if successful to save file; otherwise false
     */
    public static boolean saveBitmap( Bitmap bitmap, String savePath) {
        if (null == bitmap) {
            Log.w(TAG, "saveBitmap(): Empty bitmap!");
            return false;
        }

        if (null == savePath) {
            Log.w(TAG, "saveBitmap(): Empty path!");
            return false;
        }

        try {
            // getExtension returns "" for a name without a dot, so a path like "/sdcard/out" is
            // rejected.
            if (FilenameUtils.getExtension( savePath).isEmpty()) {
                Log.w(TAG, "saveBitmap(): Invalid pathname " + savePath + " " + FilenameUtils.getExtension( savePath));
                return false;
            }

            File file = new File( savePath);

            File folder = file.getParentFile();
            // Parent folders are created so the stream can open. The result of mkdirs is not
            // checked, and a later failure surfaces as FileNotFoundException.
            if (null != folder && !folder.exists()) {
                folder.mkdirs();
            }

            // JPEG data is always written, whatever the extension of savePath. The extension only
            // has to be non-empty.
            FileOutputStream fos = new FileOutputStream( savePath);
            try {
                // compression with original quality
                bitmap.compress( Bitmap.CompressFormat.JPEG, 100,  fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "saveBitmap(): " + e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.w(TAG, "saveBitmap(): " + e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Create a folder(directory) with a path
     *
     * @param folderPath the path of the folder which is used to be created
     * @return true: successful ;  otherwise false
     */
    public static boolean createFolder( String folderPath) {
        if (null == folderPath) {
            return false;
        }

        File folder = new File( folderPath);
        if (!folder.exists()) {
            // Returns true only when this call created the folder. An existing folder, or a file
            // at that path, gives false.
            return folder.mkdirs();
        }

        return false;
    }

    /**
     * Delete a file or a folder, if the folder/subFolder is not empty it would be deleted both.
     *
     * @param file file or folder which is used to be deleted
     * @return true: successful ;  otherwise false
     */
    public static boolean delete( File file) {
        try {
            // A path that is neither a file nor a directory, including one that does not exist,
            // counts as deleted and returns true.
            if (file.isFile()) {
                FileUtils.forceDelete( file);
            } else if (file.isDirectory()) {
                deleteRecursive( file);
            }

            return true;
        } catch (NullPointerException e) {
            Log.w(TAG, "delete(): " + file + " " + e);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "delete(): " + file + " " + e);
        } catch (NoSuchMethodError e) {
            Log.w(TAG, "delete(): " + file + " " + e);
        } catch (IOException e) {
            Log.w(TAG, "delete(): " + file + " " + e);
        }

        return false;
    }

    /**
     * Delete a file or a folder, if the folder/subFolder is not empty it would be deleted both.
     *
     * @param filePath the path of file or folder which is used to be deleted
     * @return true: successful ;  otherwise false
     */
    public static boolean delete( String filePath) {
        try {
            File file = new File( filePath);

            // Same rules as delete(File): a missing path returns true, and a null path ends in the
            // NullPointerException catch and returns false.
            if (file.isFile()) {
                FileUtils.forceDelete( file);
            } else if (file.isDirectory()) {
                deleteRecursive( file);
            }

            return true;
        } catch (NullPointerException e) {
            Log.w(TAG, "delete(): " + filePath + " " + e);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "delete(): " + filePath + " " + e);
        } catch (NoSuchMethodError e) {
            Log.w(TAG, "delete(): " + filePath + " " + e);
        } catch (IOException e) {
            Log.w(TAG, "delete(): " + filePath + " " + e);
        }

        return false;
    }

    /**
     * Delete a folder and its sub-folders recursively.
     *
     * @param folder folder which is used to be deleted
     */
    private static void deleteRecursive( File folder) {
        if (folder.isDirectory()) {
            // Children are deleted first because File.delete removes only empty directories.
            // listFiles returns null for an unreadable folder, and the resulting
            // NullPointerException reaches the caller's catch.
            for (File child : folder.listFiles()) {
                deleteRecursive( child);
            }
        }

        // The result is ignored, so delete may report true while some entries remain.
        folder.delete();
    }

    /**
     * Get the size of the file or folder. The result is in bytes
     *
     * @param folder the file or folder which is used to calculate the size
     * @return the size of the file/folder, -1 if something is wrong
     */
    public static long sizeOf( File folder) {
        try {
            // FileUtils.sizeOf sums a directory recursively and throws IllegalArgumentException
            // for a missing path, which maps to -1.
            return FileUtils.sizeOf( folder);
        } catch (NullPointerException e) {
            Log.w(TAG, "sizeOf(): " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "sizeOf(): " + e);
        }

        return  -1;
    }

    /**
     * Get the size of the file or folder. The result is in bytes
     *
     * @param folderPath the file or folder path which is used to calculate the size
     * @return the size of the file/folder, -1 if something is wrong
     */
    public static long sizeOf( String folderPath) {
        try {
            // A null path throws in the File constructor and also yields -1.
            return FileUtils.sizeOf( new File( folderPath));
        } catch (NullPointerException e) {
            Log.w(TAG, "sizeOf(): " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "sizeOf(): " + e);
        }

        return -1;
    }

    /**
     * List all files and dirs in a folder and only return its first level contained files and folders
     * (sub-folders are not included)
     *
     * @param folderPath folder which is used to be searched
     * @return List of File object which are contained in this folder
     */
    public static List<File> listFilesAndDirs(String folderPath) {
        if (null == folderPath) {
            return new ArrayList<>();
        }

        return listFilesAndDirs(new File(folderPath));
    }

    /**
     * List all files and dirs in a folder and only return its first level contained files and folders
     * (sub-folders are not included)
     *
     * @param rootDir folder which is used to be searched
     * @return List of File object which are contained in this folder
     */
    public static List<File> listFilesAndDirs(File rootDir) {
        if (null == rootDir
                || !rootDir.canRead()
                || !rootDir.isDirectory()) {
            // A null, unreadable or non-directory root gives an empty list rather than an
            // exception.
            return new LinkedList<>();
        }

        try {
            List<File> result = new LinkedList<>();

            // This walks the whole tree below rootDir and includes rootDir itself. The parent
            // check below keeps only direct children, so the cost grows with the size of the full
            // subtree.
            Collection<File> files = FileUtils.listFilesAndDirs( rootDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            for (File file : files) {
                // This excludes rootDir itself and anything deeper than one level.
                if (rootDir.equals( file.getParentFile())) {
                    result.add( file);
                }
            }

            return result;
        } catch (NullPointerException e) {
            Log.w(TAG, "listFilesAndDirs(): " + e);
        } catch (SecurityException e) {
            // for FileUtils.listFilesAndDirs
            Log.w(TAG, "listFilesAndDirs(): " + e);
        } catch (IllegalArgumentException e) {
            // for FileUtils.listFilesAndDirs
            Log.w(TAG, "listFilesAndDirs(): " + e);
        }

        return new LinkedList<>();
    }

    /**
     * List a type of files in a folder
     *
     * @param folderPath folder which is used to be searched
     * @param ext        extension of the files which are needs to be listed.
     * @return List of File object with the input extension which are contained in this folder
     */
    public static List<File> listFiles( String folderPath, String ext) {
        try {
            List<File> result = new ArrayList<>();

            File folder = new File( folderPath);
            // A path to a file comes back as the only element, whatever ext says.
            if (folder.isFile()) {
                result.add( folder);

                return result;
            }

            // ext has no leading dot, for example "jpg". Matching is a case-sensitive suffix test
            // on ".jpg" and does not descend into subfolders.
            result.addAll( FileUtils.listFiles( folder, new String[]{ext}, false));

            return result;
        } catch (NullPointerException e) {
            Log.w(TAG, "listFiles(): " + folderPath + " " + e);
        } catch (SecurityException e) {
            // for FileUtils.listFiles
            Log.w(TAG, "listFiles(): " + folderPath + " " + e);
        } catch (IllegalArgumentException e) {
            // for FileUtils.listFiles
            Log.w(TAG, "listFiles(): " + folderPath + " " + e);
        }

        return new ArrayList<>();
    }

    /**
     * UnZip a zip file.
     *
     * @param zipPath zip file which is used to be unzipped
     * @param extractPath destination folder which is used to hold all unzipped files
     * @return List of absolute paths of the files which are unzipped by this operation
     */
    public static List<String> unZip( String zipPath, String extractPath) {
        // for devices whose APIV < 26
        if (Build.VERSION.SDK_INT<26) {
            // Below API 26, extraction goes through java.util.zip instead of the Commons Compress
            // ZipFile used below.
            return unZipBeforeApi25(zipPath, extractPath);
        }
        List<String> ret = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile( zipPath)) {

            File extractFld = new File( extractPath);

            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();

                // Zip Path Traversal Vulnerability
                File  destFile= new File(extractFld.getAbsolutePath(), entry.getName());
                // The entry's resolved path must lie inside the extract folder's canonical path.
                // An entry whose name leads outside it, for example "../x", is skipped and logged,
                // and it is left out of the returned list.
                if (!isInside( extractFld, destFile)) {
                    Log.w(TAG, "unZip(): Zip Path Traversal Vulnerability! " + destFile.getAbsolutePath());
                    continue;
                }

                if (!entry.isDirectory()) {
                    // A file entry may come before its folder's entry, or without one, so missing
                    // parents are created here.
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }

                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         FileOutputStream fileOutputStream = new FileOutputStream( destFile);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( fileOutputStream)) {
                        IOUtils.copy( inputStream, bufferedOutputStream);
                    }

                    // Only file entries are reported. Directory entries are created but not
                    // listed.
                    ret.add( destFile.getAbsolutePath());
                } else {
                    destFile.mkdirs();
                }
            }

            zipFile.close();

        } catch (NullPointerException e) {
            Log.w(TAG, "unZip(): " + e);
        } catch (IOException e) {
            Log.w(TAG, "unZip(): " + e);
        }

        // On an I/O error the list still holds the paths extracted before the failure, so a
        // non-empty result does not mean the whole archive was unpacked.
        return ret;
    }

    /**
     * UnZip a zip file in old way. (for devices whose APIV < 26)
     *
     * @param zipPath zip file which is used to be unzipped
     * @param extractPath destination folder which is used to hold all unzipped files
     * @return List of absolute paths of the files which are unzipped by this operation
     */
    private static List<String> unZipBeforeApi25( String zipPath, String extractPath) {
        // if API < 26
        List<String> ret = new ArrayList<>();

        // Entries are walked in stream order through the ZipInputStream, but each entry's
        // bytes are read from this ZipFile, which looks the entry up by its name. Both handles
        // stay open until the loop ends.
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile( zipPath);
             FileInputStream fileInputStream = new FileInputStream( zipPath);
             ZipInputStream zipInputStream = new ZipInputStream( fileInputStream)) {
            File extractFld = new File( extractPath);

            ZipEntry zipEntry = null;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                // Zip Path Traversal Vulnerability
                File destFile = new File(extractFld.getAbsolutePath(), zipEntry.getName());
                // Same containment rule as unZip: entries that resolve outside the extract folder
                // are skipped and not reported.
                if (!isInside( extractFld, destFile)) {
                    Log.w(TAG, "unZipBeforeApi25(): Zip Path Traversal Vulnerability! " + destFile.getAbsolutePath());
                    continue;
                }

                if (!zipEntry.isDirectory()) {
                    if (!destFile.getParentFile().exists()) {
                        destFile.getParentFile().mkdirs();
                    }

                    try (InputStream inputStream = zipFile.getInputStream( zipEntry);
                         FileOutputStream fileOutputStream = new FileOutputStream( destFile);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( fileOutputStream)) {
                        IOUtils.copy( inputStream, bufferedOutputStream);
                    }

                    ret.add(destFile.getAbsolutePath());
                } else {
                    destFile.mkdirs();
                }
            }

            zipInputStream.closeEntry();
            zipInputStream.close();
            fileInputStream.close();
            zipFile.close();

            // Success and failure return the same list. On failure it holds only the entries
            // written before the error.
            return ret;
        } catch (NullPointerException e) {
            Log.w(TAG, "unZipBeforeApi25(): " + e);
        } catch (IOException e) {
            Log.w(TAG, "unZipBeforeApi25(): " + e);
        }

        return ret;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The separator is appended
     * so that a folder /a/res does not hold /a/res2/x.
     */
    public static boolean isInside( File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals( folderPath)
                || filePath.startsWith( folderPath.endsWith( File.separator) ? folderPath : folderPath + File.separator);
    }
}
