// Stand-in for the Morange server's online file storage ("MoSpace", packet type 6), which the app's FileBrowser
// lists, opens, downloads and deletes. Each user's files are a folder of its own: <store>/<user>/. The store is a
// copy of a sample folder (stubs/standin/files/<user>/...), so that deletes never touch the samples.
//
// Requests (FileCommand.write): bytes command, then each argument as bytes. Replies start with the command:
//   ls -root             the one root: alias "MoSpace", the user, computer "", path null (= online storage)
//   quota                4 ints: quota, used, 0, free
//   ls [path]            a section of entries (FileItem.readFields): bytes path, byte attributes (1 = folder),
//                        int modified (seconds), int size, bytes name, bytes parent path
//   get -c [path,w,h]    byte result (0 ok, 2 not found) [+ bytes data]: text as it is, images scaled to w x h
//   getPartial [path,offset,length]   byte result + bytes slice; past the end result 0 and no data
//   rm -rf [path]        removes the file or folder; the reply is the command only
// "MoSpace" names the user's folder, "/a/b" a path in it; the request id of each request is echoed.
//
// Tests: server.register(FileService.TYPE, new FileService(new File("stubs/standin/files")));
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class FileService implements MorangeServer.Handler {

    public static final int TYPE = 6;
    /** The root's alias; the client asks "ls MoSpace" for it. */
    public static final String ROOT = "MoSpace";
    public static final int QUOTA = 10 * 1024 * 1024;
    private static final int NOT_FOUND = 2;

    private final File store;

    /** A store made of a copy of the sample folder (one sub-folder per user). */
    public FileService(File samples) throws IOException {
        store = Files.createTempDirectory("mospace").toFile();
        copy(samples, store);
    }

    /** The folder of a user's online files. */
    public File folderOf(String user) {
        return new File(store, user.toLowerCase(Locale.ROOT));
    }

    public void handle(MorangeServer.Session session, TlvValue packet) throws IOException {
        InputStream in = packet.input;
        String command = ArrayUtil.readString(in);
        List<String> args = new ArrayList<String>();
        while (in.available() > 0) {
            args.add(ArrayUtil.readString(in));
        }
        File home = folderOf(session.getUser());
        home.mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(command));
        String c = command.toLowerCase(Locale.ROOT);
        if (c.equals("ls -root")) {
            ByteArrayOutputStream roots = new ByteArrayOutputStream();
            ArrayUtil.writeBytes(roots, StringUtils.encodeUtf8(ROOT));
            ArrayUtil.writeBytes(roots, StringUtils.encodeUtf8(session.getUser()));
            ArrayUtil.writeBytes(roots, new byte[0]);
            ArrayUtil.writeInt(roots, -1); // no path: the online storage
            ArrayUtil.writeBytes(out, roots.toByteArray());
        } else if (c.equals("quota")) {
            long used = sizeOf(home);
            ArrayUtil.writeInt(out, QUOTA);
            ArrayUtil.writeInt(out, (int) used);
            ArrayUtil.writeInt(out, 0);
            ArrayUtil.writeInt(out, (int) Math.max(0, QUOTA - used));
        } else if (c.equals("ls")) {
            File dir = resolve(home, arg(args, 0));
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                String parent = pathOf(home, dir);
                for (File f : files) {
                    ArrayUtil.writeBytes(entries, StringUtils.encodeUtf8(pathOf(home, f)));
                    ArrayUtil.writeByte(entries, f.isDirectory() ? 1 : 0);
                    ArrayUtil.writeInt(entries, (int) (f.lastModified() / 1000L));
                    ArrayUtil.writeInt(entries, f.isDirectory() ? 0 : (int) f.length());
                    ArrayUtil.writeBytes(entries, StringUtils.encodeUtf8(f.getName()));
                    ArrayUtil.writeBytes(entries, StringUtils.encodeUtf8(parent));
                }
            }
            ArrayUtil.writeBytes(out, entries.toByteArray());
        } else if (c.equals("get -c") || c.equals("getpartial") || c.equals("getpartial -c")) {
            File f = resolve(home, arg(args, 0));
            byte[] data = f == null || !f.isFile() ? null
                    : c.equals("get -c") ? content(f, number(arg(args, 1)), number(arg(args, 2)))
                    : slice(f, number(arg(args, 1)), number(arg(args, 2)));
            ArrayUtil.writeByte(out, data == null ? NOT_FOUND : 0);
            if (data != null) {
                ArrayUtil.writeBytes(out, data);
            }
        } else if (c.equals("rm -rf")) {
            File f = resolve(home, arg(args, 0));
            if (f != null && !f.equals(home)) {
                delete(f);
            }
        } else {
            session.server().log(session.getUser() + ": file command '" + command + "' unknown");
        }
        session.reply(TYPE, packet.getString((byte) 0), out.toByteArray());
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : "";
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The file of "MoSpace" or "/a/b" in the user's folder; null for anything that leaves it. */
    static File resolve(File home, String path) {
        if (path.equals(ROOT)) {
            return home;
        }
        if (!path.startsWith("/")) {
            return null;
        }
        File f = home;
        for (String part : path.substring(1).split("/")) {
            if (part.equals("..") || part.equals(".")) {
                return null;
            }
            if (part.length() > 0) {
                f = new File(f, part);
            }
        }
        return f.exists() ? f : null;
    }

    /** "MoSpace" for the user's folder, else "/a/b". */
    private static String pathOf(File home, File f) {
        String rel = home.toURI().relativize(f.toURI()).getPath();
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return rel.length() == 0 ? ROOT : "/" + rel;
    }

    /** "get -c": an image scaled down to fit width x height (as PNG), anything else as it is. */
    private static byte[] content(File f, int width, int height) throws IOException {
        BufferedImage image = null;
        String name = f.getName().toLowerCase(Locale.ROOT);
        if (name.matches(".*\\.(jpg|jpeg|bmp|tif|gif|png)")) {
            image = ImageIO.read(f);
        }
        if (image == null) {
            return Files.readAllBytes(f.toPath());
        }
        double scale = Math.min(1.0, Math.min(width <= 0 ? 1.0 : (double) width / image.getWidth(),
                height <= 0 ? 1.0 : (double) height / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return png.toByteArray();
    }

    /** "getPartial": the bytes from offset, at most length; empty past the end. */
    private static byte[] slice(File f, int offset, int length) throws IOException {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        try {
            long n = Math.max(0, Math.min(length, r.length() - offset));
            byte[] data = new byte[(int) n];
            if (n > 0) {
                r.seek(offset);
                r.readFully(data);
            }
            return data;
        } finally {
            r.close();
        }
    }

    private static long sizeOf(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long n = 0;
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                n += sizeOf(c);
            }
        }
        return n;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (String n : names == null ? new String[0] : names) {
                copy(new File(from, n), new File(to, n));
            }
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
