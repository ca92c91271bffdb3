/*
 * Computes a 64-bit fingerprint of a file or class stream by SHA-256 hashing its bytes and folding
 * the digest into a long with XOR. computeChecksum drains a whole file through a digesting stream.
 * readClass hashes the bytes while ASM's ClassReader consumes them, and returns the parsed class
 * together with its checksum.
 */
package com.zalviren.index.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.zalviren.cover.util.collect.Pair;
import lombok.SneakyThrows;
import org.objectweb.asm.ClassReader;

/**
 * Functions that compute a checksum (fast, not necessarily foolproof) of what
 * is on disk/in a stream so we can tell whether we have to rescan it when
 * asked.
 * 
 */
public class Checksums {

    @SneakyThrows
    public static long computeChecksum(File f) {
        try (InputStream fis = new FileInputStream(f)) {
            DigestInputStream db = new DigestInputStream(fis, newDigest());
            byte[] buffer = new byte[1024];
            // The empty loop only drains the stream: each read updates the digest until read
            // returns -1. The first check, with read at zero, reads nothing.
            for (int read = 0; read != -1; read = db.read(buffer)) {
            }
            byte[] digest = db.getMessageDigest().digest();
            return digestToLong(digest);
        }
    }

    public static Pair<ClassReader, Long> readClass(InputStream is) throws IOException {
        DigestInputStream db = new DigestInputStream(is, newDigest());
        // ClassReader reads the whole stream in its constructor, so the digest is complete once it
        // returns.
        ClassReader cr = new ClassReader(db);
        byte[] digest = db.getMessageDigest().digest();
        return new Pair<>(cr, digestToLong(digest));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static long digestToLong(byte[] digest) {
        assert digest.length % 8 == 0;
        long result = 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(digest);
        // A SHA-256 digest is 32 bytes, so four longs are XORed together into the result.
        while (byteBuffer.remaining() >= 8) {
            result ^= byteBuffer.getLong();
        }
        return result;
    }

}
