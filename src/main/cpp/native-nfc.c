/*
 * native-nfc: MIFARE Ultralight C 3DES authentication for AndroidNFCHelper and the APDU answers
 * of PrimumHostApduService. DES is written here, since the NDK has no crypto library to link.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

/* DES tables (FIPS 46-3), bit positions counted from 1 at the most significant bit. */
static const uint8_t IP[64] = {
    58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
    62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
    57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
    61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
};
static const uint8_t FP[64] = {
    40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
    38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
    36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
    34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25
};
static const uint8_t E[48] = {
    32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
    16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1
};
static const uint8_t P[32] = {
    16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
    2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
};
static const uint8_t PC1[56] = {
    57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
    10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
    63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
    14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
};
static const uint8_t PC2[48] = {
    14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
    41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
};
static const uint8_t SHIFTS[16] = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
static const uint8_t S[8][64] = {
    {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
     4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
    {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
     0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
    {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
     13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
    {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
     10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
    {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
     4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
    {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
     9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
    {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
     1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
    {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
     7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}
};

/* Takes bit table[i] of the in_bits-wide input as bit i of the n-bit output. */
static uint64_t permute(uint64_t in, int in_bits, const uint8_t *table, int n)
{
    uint64_t out = 0;
    for (int i = 0; i < n; i++) {
        out = (out << 1) | ((in >> (in_bits - table[i])) & 1);
    }
    return out;
}

static void des_subkeys(const uint8_t key[8], uint64_t sub[16])
{
    uint64_t k = 0;
    for (int i = 0; i < 8; i++) k = (k << 8) | key[i];
    uint64_t cd = permute(k, 64, PC1, 56);
    uint32_t c = (uint32_t) (cd >> 28) & 0x0FFFFFFF, d = (uint32_t) cd & 0x0FFFFFFF;
    for (int r = 0; r < 16; r++) {
        c = ((c << SHIFTS[r]) | (c >> (28 - SHIFTS[r]))) & 0x0FFFFFFF;
        d = ((d << SHIFTS[r]) | (d >> (28 - SHIFTS[r]))) & 0x0FFFFFFF;
        sub[r] = permute(((uint64_t) c << 28) | d, 56, PC2, 48);
    }
}

static uint32_t feistel(uint32_t r, uint64_t k)
{
    uint64_t x = permute(r, 32, E, 48) ^ k;
    uint32_t out = 0;
    for (int i = 0; i < 8; i++) {
        int six = (int) (x >> (42 - 6 * i)) & 0x3F;
        int row = ((six & 0x20) >> 4) | (six & 1), col = (six >> 1) & 0x0F;
        out = (out << 4) | S[i][row * 16 + col];
    }
    return (uint32_t) permute(out, 32, P, 32);
}

/* One DES block in place; decrypt runs the subkeys backwards. */
static void des_block(const uint8_t key[8], uint8_t block[8], int decrypt)
{
    uint64_t sub[16], b = 0;
    des_subkeys(key, sub);
    for (int i = 0; i < 8; i++) b = (b << 8) | block[i];
    b = permute(b, 64, IP, 64);
    uint32_t l = (uint32_t) (b >> 32), r = (uint32_t) b;
    for (int i = 0; i < 16; i++) {
        uint32_t t = r;
        r = l ^ feistel(r, sub[decrypt ? 15 - i : i]);
        l = t;
    }
    b = permute(((uint64_t) r << 32) | l, 64, FP, 64);
    for (int i = 7; i >= 0; i--, b >>= 8) block[i] = (uint8_t) b;
}

/* Two-key 3DES, EDE with K1 K2 K1. */
static void tdes_block(const uint8_t key[16], uint8_t block[8], int decrypt)
{
    des_block(key, block, decrypt);
    des_block(key + 8, block, !decrypt);
    des_block(key, block, decrypt);
}

/* 3DES CBC over whole blocks, in place; iv is left holding the last cipher block. */
static void tdes_cbc(const uint8_t key[16], uint8_t iv[8], uint8_t *data, int len, int decrypt)
{
    for (int off = 0; off < len; off += 8) {
        uint8_t *blk = data + off, cipher[8];
        if (decrypt) {
            memcpy(cipher, blk, 8);
            tdes_block(key, blk, 1);
            for (int i = 0; i < 8; i++) blk[i] ^= iv[i];
        } else {
            for (int i = 0; i < 8; i++) blk[i] ^= iv[i];
            tdes_block(key, blk, 0);
            memcpy(cipher, blk, 8);
        }
        memcpy(iv, cipher, 8);
    }
}

static void rotate_left(const uint8_t in[8], uint8_t out[8])
{
    memcpy(out, in + 1, 7);
    out[7] = in[0];
}

/* Sends cmd through nfca.transceive; copies the answer to rsp and gives its length, or -1. */
static int transceive(JNIEnv *env, jobject nfca, const uint8_t *cmd, int len, uint8_t *rsp, int max)
{
    jclass cls = (*env)->GetObjectClass(env, nfca);
    jmethodID mid = (*env)->GetMethodID(env, cls, "transceive", "([B)[B");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jbyteArray in = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, in, 0, len, (const jbyte *) cmd);
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, nfca, mid, in);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (out == NULL) return -1;
    int n = (*env)->GetArrayLength(env, out);
    if (n > max) n = max;
    (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *) rsp);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_cysavio_androidnfchelper_AndroidNFCHelper_nativeTagAuthentication(JNIEnv *env, jobject thiz,
                                                                           jobject nfca, jstring password)
{
    uint8_t key[16] = {0}, iv[8] = {0}, rsp[32], rnd_a[8], rnd_b[8], cmd[17], expected[8];
    if (nfca == NULL || password == NULL) return 0;

    /* The key is the password's bytes, zero-padded or cut to 16. */
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    if (pw == NULL) return 0;
    size_t pw_len = strlen(pw);
    memcpy(key, pw, pw_len < 16 ? pw_len : 16);
    (*env)->ReleaseStringUTFChars(env, password, pw);

    FILE *urandom = fopen("/dev/urandom", "rb");
    if (urandom == NULL) return 0;
    size_t got = fread(rnd_a, 1, 8, urandom);
    fclose(urandom);
    if (got != 8) return 0;

    /* Step 1: the card answers AF and ek(RndB). */
    const uint8_t start[2] = {0x1A, 0x00};
    if (transceive(env, nfca, start, 2, rsp, sizeof rsp) != 9 || rsp[0] != 0xAF) return 0;
    memcpy(rnd_b, rsp + 1, 8);
    tdes_cbc(key, iv, rnd_b, 8, 1);

    /* Step 2: AF and ek(RndA || RndB rotated), chained on the received block. */
    cmd[0] = 0xAF;
    memcpy(cmd + 1, rnd_a, 8);
    rotate_left(rnd_b, cmd + 9);
    tdes_cbc(key, iv, cmd + 1, 16, 0);

    /* Step 3: the card answers 00 and ek(RndA rotated), chained on the last sent block. */
    if (transceive(env, nfca, cmd, 17, rsp, sizeof rsp) != 9 || rsp[0] != 0x00) return 0;
    tdes_cbc(key, iv, rsp + 1, 8, 1);
    rotate_left(rnd_a, expected);
    return memcmp(rsp + 1, expected, 8) == 0 ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_cysavio_androidnfchelper_PrimumHostApduService_nativeApduCommandExecute(JNIEnv *env, jobject thiz,
                                                                                 jbyteArray card_sn,
                                                                                 jbyteArray command, jint length)
{
    uint8_t rsp[258];
    int n = 0;
    jbyte ins = 0;
    if (command != NULL && length >= 4 && (*env)->GetArrayLength(env, command) >= 4) {
        (*env)->GetByteArrayRegion(env, command, 1, 1, &ins);
    } else {
        length = 0;
    }

    if (length < 4) {
        rsp[n++] = 0x67; /* wrong length */
        rsp[n++] = 0x00;
    } else if ((uint8_t) ins == 0xA4) {
        rsp[n++] = 0x90; /* SELECT */
        rsp[n++] = 0x00;
    } else if ((uint8_t) ins == 0xCA) {
        int sn_len = card_sn == NULL ? 0 : (*env)->GetArrayLength(env, card_sn);
        if (sn_len > 256) sn_len = 256;
        if (sn_len > 0) (*env)->GetByteArrayRegion(env, card_sn, 0, sn_len, (jbyte *) rsp);
        n = sn_len; /* GET DATA: the serial as given */
        rsp[n++] = 0x90;
        rsp[n++] = 0x00;
    } else {
        rsp[n++] = 0x6D; /* INS not supported */
        rsp[n++] = 0x00;
    }

    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) rsp);
    return out;
}
