/*
 * Stand-in for an NFC card and the phone's tag service: a MIFARE Ultralight C card (48 pages of
 * 4 bytes, 3DES key) answering READ, WRITE and AUTHENTICATE from its own memory, behind the
 * android.nfc.INfcTag binder that android.nfc.Tag and its technologies call.
 */
package com.cysavio.stub;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays a MIFARE Ultralight C card behind the tag binder: transceive hands each raw command to
 * answer, which reads and writes the memory array and runs the two-step 3DES mutual authentication
 * that sets authenticated.
 */
public class UltralightCCard extends INfcTag.Stub {

    public static final int PAGES = 48;
    private static final byte ACK = 0x0A;
    private static final byte NAK = 0x00;
    private static final int[] TECHS = {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT};

    public final byte[] uid;
    public final byte[] memory = new byte[PAGES * 4];
    private final byte[] key = new byte[16];
    private boolean present = true;
    private boolean authenticated = false;
    private byte[] rndB;
    private byte[] lastSent;

    /** A card with the 7-byte uid (first byte 0x04), the key and no page protected (AUTH0 0x30). */
    public UltralightCCard(byte[] uid, byte[] key) {
        this.uid = uid.clone();
        System.arraycopy(key, 0, this.key, 0, 16);
        System.arraycopy(uid, 0, memory, 0, 3);
        // Unlike a real card, the two check bytes (BCC0 at page 0 byte 3 and BCC1 at page 2 byte
        // 0) stay zero here.
        System.arraycopy(uid, 3, memory, 4, 4);
        setAuth(0x30, 0);
    }

    /** Pages from auth0 on need authentication: writes only when bit 0 of auth1 is set. */
    public void setAuth(int auth0, int auth1) {
        memory[0x2A * 4] = (byte) auth0;
        memory[0x2B * 4] = (byte) auth1;
    }

    public void setPages(int page, byte[] data) {
        System.arraycopy(data, 0, memory, page * 4, data.length);
    }

    public byte[] pages(int page, int count) {
        return Arrays.copyOfRange(memory, page * 4, (page + count) * 4);
    }

    /** Takes the card away from the phone. */
    public void remove() {
        present = false;
    }

    /** The tag that an NFC intent carries, with NfcA already the connected technology. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", true);
        Tag tag = new Tag(uid, TECHS.clone(), new Bundle[]{nfcA, ultralight}, 1, 1L, this);
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
        if (!present) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(cmd));
    }

    private byte[] answer(byte[] cmd) {
        int page = cmd.length > 1 ? cmd[1] & 0xFF : PAGES;
        int auth0 = memory[0x2A * 4] & 0xFF;
        boolean readsProtected = (memory[0x2B * 4] & 1) == 0;
        switch (cmd[0] & 0xFF) {
            case 0x30:
                if (page >= PAGES || (readsProtected && page >= auth0 && !authenticated)) {
                    return new byte[]{NAK};
                }
                byte[] out = new byte[16];
                for (int i = 0; i < 16; i++) {
                    out[i] = memory[(page * 4 + i) % memory.length];
                }
                return out;
            case 0xA2:
                if (cmd.length != 6 || page >= PAGES || (page >= auth0 && !authenticated)) {
                    return new byte[]{NAK};
                }
                // Writes here ignore the lock bits and replace OTP page 3 rather than OR-ing into
                // it as the card does; writing pages 0x2C to 0x2F changes memory but not the key
                // that crypt uses, whereas a real card takes its key from those pages.
                System.arraycopy(cmd, 2, memory, page * 4, 4);
                return new byte[]{ACK};
            case 0x1A:
                authenticated = false;
                rndB = new byte[8];
                new SecureRandom().nextBytes(rndB);
                lastSent = crypt(Cipher.ENCRYPT_MODE, new byte[8], rndB);
                return concat((byte) 0xAF, lastSent);
            case 0xAF:
                if (rndB == null || cmd.length != 17) {
                    return new byte[]{NAK};
                }
                byte[] received = Arrays.copyOfRange(cmd, 1, 17);
                byte[] plain = crypt(Cipher.DECRYPT_MODE, lastSent, received);
                boolean match = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(rndB));
                rndB = null;
                if (!match) {
                    return new byte[]{NAK};
                }
                authenticated = true;
                return concat((byte) 0x00, crypt(Cipher.ENCRYPT_MODE,
                        Arrays.copyOfRange(received, 8, 16), rotate(Arrays.copyOfRange(plain, 0, 8))));
            default:
                return new byte[]{NAK};
        }
    }

    private byte[] crypt(int mode, byte[] iv, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rotate(byte[] b) {
        byte[] r = new byte[b.length];
        System.arraycopy(b, 1, r, 0, b.length - 1);
        r[b.length - 1] = b[0];
        return r;
    }

    private static byte[] concat(byte first, byte[] rest) {
        byte[] out = new byte[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    @Override public int connect(int handle, int tech) { return present ? 0 : -5; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return TECHS.clone(); }
    @Override public boolean isNdef(int handle) { return false; }
    @Override public boolean isPresent(int handle) { return present; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return false; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return null; }
    @Override public int setTimeout(int tech, int timeout) { return 0; }
    @Override public int getTimeout(int tech) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int tech) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
