/*
 * Converts strings to and from compressed byte arrays in two formats: a ZIP archive holding one
 * entry named "0", and plain GZIP with a charset named by the caller. The pairs go together,
 * compress with decompress and gzipCompress with gzipUncompress. Null input gives null, and I/O
 * failures are logged or swallowed rather than thrown.
 */
package cn.hw.ics.locsdk.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static byte[] compress(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream bos = null;
        ZipOutputStream zos = null;
        try {
            bos = new ByteArrayOutputStream();
            zos = new ZipOutputStream(bos);
            zos.putNextEntry(new ZipEntry("0"));
            // getBytes with no argument uses the platform default charset, the same one
            // out.toString() uses in decompress.
            zos.write(str.getBytes());
            zos.closeEntry();
            return bos.toByteArray();
        } catch (IOException e) {
            // An I/O error gives null rather than an exception.
            return null;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    Log.e("log", " an log IOException occured", e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e("log", " an log IOException occured", e);
                }
            }

        }

    }

    public static String decompress(byte[] compressed) {
        if (compressed == null) {
            return null;
        }
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        ZipInputStream zin = null;
        try {
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(compressed);
            zin = new ZipInputStream(in);
            // Only the first entry is positioned to and read; any later entries are ignored.
            zin.getNextEntry();
            byte[] buffer = new byte[1024];
            int count = -1;
            // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
            while ((count = zin.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            // Bytes are decoded with the platform default charset.
            return out.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    Log.e("log", " an log IOException occured", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("log", " an log IOException occured", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("log", " an log IOException occured", e);
                }
            }
        }
    }

    /**
     * 用GZIP压缩一个字符串
     *
     * @param str              必须压缩的字符串
     * @param encodingFormatStr 字符串编码
     * @return 压缩后的字节数组
     */
    public static byte[] gzipCompress(String str, String encodingFormatStr) {
        // 校验数据
        if (str == null || str.length() == 0) {
            // Empty strings also give null here, unlike compress, which zips an empty string.
            return null;
        }
        // 创建写入流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException, so it ends up in the catch below.
            gzip.write(str.getBytes(encodingFormatStr));
            gzip.close();
        } catch (IOException e) {
            Log.d("jdoe", "gzip compress error", e);
        }
        // Also reached after a caught error, so a failure yields whatever bytes were written,
        // possibly an empty array, rather than null.
        return out.toByteArray();
    }

    /**
     * 解压gzip格式的byte []数组
     *
     * @param bytes 数组
     * @return 解压后的字节数据
     */

    public static byte[] gzipUncompress(byte[] bytes) {
        // 校验数据合法性
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        // Failures are logged without rethrow and give null, as null or empty input does.
        try (GZIPInputStream ungzip = new GZIPInputStream(in)) {
            byte[] buffer = new byte[256];
            int n;
            // The loop keeps going on a 0-byte read and stops at -1 at the end of the stream.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            // try-with-resources closes ungzip, and with it in, on both the success and the error
            // path.
            return out.toByteArray();
        } catch (IOException e) {
            Log.d("jdoe", "gzip uncompress error");
        }

        return null;

    }

}
