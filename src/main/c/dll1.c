/*
 * libdll1: the ECG SDK's native routines (System.loadLibrary("dll1") in SeSe, Ba and Cpf).
 *
 * SeSe.pceg           one sample from two received bytes (unsigned 16 bit, first byte high).
 * Ba.BeatDetectAndClassify / fdatumglobal / gPRInterval / gQTInterval / gQTcInterval / QRSD
 *                     a QRS detector fed one sample at a time at FS samples per second: a
 *                     derivative, squared and summed over 150 ms, with an adaptive threshold and
 *                     a 200 ms refractory time. When a beat is found, fdatumglobal gives the heart
 *                     rate in bpm from the last RR interval, and the interval getters give the PR,
 *                     QT, QTc (Bazett) and QRS duration in ms of the beat before it, measured on the
 *                     raw samples. Each getter gives 0 on samples where nothing was found.
 * Ba.rrm / Ba.rhv     sum / n and sqrt(sum / n) (mean, and root mean square of a sum of squares).
 * Cpf.dllavf          a 3-point (1 2 1)/4 smoothing filter; same length and units as its input.
 *
 * The detector state is global. A sample below 100 (lead off) starts it afresh, as each capture screen does.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FS 160                  /* samples per second: the report draws 1600 samples per ten seconds */
#define N 1024                  /* ring buffer of raw samples, 6.4 s */
#define W (FS * 150 / 1000)     /* integration window, 150 ms */
#define LEARN (2 * FS)          /* the first 2 s set the threshold */
#define REFRACT (FS / 5)        /* 200 ms */
#define LEAD_OFF 100

#define X(i) st.x[(i) & (N - 1)]
#define SQ(i) st.sq[(i) & (N - 1)]

static struct {
    long n;                     /* samples seen since the last reset */
    int x[N];
    long long sq[N], msum, m1, m2;
    double spk, npk, learnMax;
    long r[3];                  /* the last R waves, r[0] the newest */
    long lastPk;                /* sample of the last beat's integrated peak */
    int nr;                     /* beats found, up to 3 */
    int hr, pr, qt, qtc, qrsd;  /* results of the last sample */
} st;

static int ms(long samples) { return (int) ((samples * 1000 + FS / 2) / FS); }

static int slope(long i) { return abs(X(i + 1) - X(i - 1)); }

static int swing(long i) { return slope(i - 1) + slope(i) + slope(i + 1); }

/* PR, QT, QTc and QRS duration of the beat at r (r0 the beat before it, r2 the one after). */
static void measure(long r0, long r, long r2) {
    long i, on, off, pp, tp, end, pon, tend;
    int maxSwing = 0, a, pamp, tamp;
    double base = 0;

    if (st.n - (r - FS / 2) >= N)
        return;                                 /* no longer in the buffer */
    for (i = r - FS / 20; i <= r + FS / 20; i++)
        if (swing(i) > maxSwing) maxSwing = swing(i);
    if (maxSwing == 0)
        return;
    /* QRS onset and offset: where the local slope falls below a tenth of its largest value */
    for (on = r; on > r - FS / 10 && swing(on - 1) * 10 > maxSwing; on--) ;
    for (off = r; off < r + FS / 8 && off < r2 - REFRACT && swing(off + 1) * 10 > maxSwing; off++) ;
    st.qrsd = ms(off - on);

    for (i = on - 3; i < on; i++) base += X(i);
    base /= 3;                                  /* isoelectric level: the end of the PR segment */
    a = (int) fabs(X(r) - base);

    /* P wave: the largest deviation 25..250 ms before the QRS, in the later half of the RR interval (past the T wave of the
       beat before); its onset where it falls to a tenth, or where it stops falling (where that T wave's tail meets it) */
    pp = on - 4;
    for (i = on - 4; i > on - FS / 4 && i > r0 + (r - r0) / 2; i--)
        if (fabs(X(i) - base) > fabs(X(pp) - base)) pp = i;
    pamp = (int) fabs(X(pp) - base);
    if (pamp * 25 > a && pamp > 2) {
        for (pon = pp; pon > on - 3 * FS / 10 && fabs(X(pon) - base) * 10 > pamp && fabs(X(pon - 1) - base) <= fabs(X(pon) - base); pon--) ;
        st.pr = ms(on - pon);
    }

    /* T wave: the largest deviation from 75 ms after the QRS up to 600 ms after its onset; its end where it falls to a
       tenth, or where it stops falling (where the next beat's P wave meets it) */
    end = on + 6 * FS / 10;
    if (end > r2 - FS / 10) end = r2 - FS / 10;
    tp = off + FS * 75 / 1000;
    for (i = tp; i <= end; i++)
        if (fabs(X(i) - base) > fabs(X(tp) - base)) tp = i;
    if (tp > end)
        return;
    tamp = (int) fabs(X(tp) - base);
    if (tamp * 30 > a && tamp > 2) {
        for (tend = tp; tend < end && fabs(X(tend) - base) * 10 > tamp && fabs(X(tend + 1) - base) <= fabs(X(tend) - base); tend++) ;
        st.qt = ms(tend - on);
        st.qtc = (int) (st.qt / sqrt((double) (r - r0) / FS) + 0.5);
    }
}

/* R wave of a beat whose integrated peak is at p: the largest deviation in the window before it */
static long rWave(long p) {
    long i, best = p;
    double base = 0;
    for (i = p - W - 8; i < p - W; i++) base += X(i);
    base /= 8;
    for (i = p - W; i <= p; i++)
        if (fabs(X(i) - base) > fabs(X(best) - base)) best = i;
    return best;
}

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_SeSe_pceg(JNIEnv *env, jclass cls, jbyte b1, jbyte b2) {
    return ((b1 & 0xFF) << 8) | (b2 & 0xFF);
}

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_BeatDetectAndClassify(JNIEnv *env, jclass cls, jint v) {
    long n, p;
    long long d, m;
    double thr;
    int beat = 0;

    st.hr = st.pr = st.qt = st.qtc = st.qrsd = 0;
    if (v < LEAD_OFF) {
        memset(&st, 0, sizeof st);
        return 0;
    }
    n = st.n++;
    X(n) = v;
    if (n < 4)
        return 0;
    d = 2LL * X(n) + X(n - 1) - X(n - 3) - 2LL * X(n - 4);
    SQ(n) = d * d;
    st.msum += SQ(n) - (n >= W ? SQ(n - W) : 0);
    m = st.msum;
    if (n < LEARN) {
        if (m > st.learnMax) st.learnMax = (double) m;
        st.m2 = st.m1; st.m1 = m;
        if (n == LEARN - 1) {
            st.spk = st.learnMax / 2;
            st.npk = st.learnMax / 16;
            st.lastPk = n;
        }
        return 0;
    }
    p = n - 1;
    if (st.m1 > st.m2 && st.m1 >= m && p - st.lastPk > REFRACT) {   /* a peak at p */
        thr = st.npk + (st.spk - st.npk) / 4;
        if (p - st.lastPk > 3 * FS / 2) thr /= 2;                    /* a beat may have been missed */
        if (st.m1 > thr) {
            st.spk = 0.125 * st.m1 + 0.875 * st.spk;
            st.lastPk = p;
            beat = 1;
            st.r[2] = st.r[1]; st.r[1] = st.r[0]; st.r[0] = rWave(p);
            if (st.nr < 3) st.nr++;
            if (st.nr >= 2 && st.r[0] > st.r[1])
                st.hr = (int) ((60L * FS + (st.r[0] - st.r[1]) / 2) / (st.r[0] - st.r[1]));
            if (st.nr >= 3)
                measure(st.r[2], st.r[1], st.r[0]);
        } else {
            st.npk = 0.125 * st.m1 + 0.875 * st.npk;
        }
    }
    st.m2 = st.m1; st.m1 = m;
    return beat;
}

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_fdatumglobal(JNIEnv *env, jclass cls) { return st.hr; }

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_gPRInterval(JNIEnv *env, jclass cls) { return st.pr; }

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_gQTInterval(JNIEnv *env, jclass cls) { return st.qt; }

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_gQTcInterval(JNIEnv *env, jclass cls) { return st.qtc; }

JNIEXPORT jint JNICALL Java_com_ixviza_sanketlife_development_Ba_QRSD(JNIEnv *env, jclass cls) { return st.qrsd; }

JNIEXPORT jdouble JNICALL Java_com_ixviza_sanketlife_development_Ba_rrm(JNIEnv *env, jclass cls, jdouble sum, jint n) {
    return n > 0 ? sum / n : 0;
}

JNIEXPORT jdouble JNICALL Java_com_ixviza_sanketlife_development_Ba_rhv(JNIEnv *env, jclass cls, jdouble sumSq, jint n) {
    return n > 0 ? sqrt(sumSq / n) : 0;
}

JNIEXPORT jdoubleArray JNICALL Java_com_ixviza_sanketlife_development_Cpf_dllavf(JNIEnv *env, jclass cls, jdoubleArray in) {
    jsize len, i;
    jdouble *x, *y;
    jdoubleArray out;

    if (in == NULL)
        return NULL;
    len = (*env)->GetArrayLength(env, in);
    out = (*env)->NewDoubleArray(env, len);
    if (out == NULL || len == 0)
        return out;
    x = (*env)->GetDoubleArrayElements(env, in, NULL);
    y = (*env)->GetDoubleArrayElements(env, out, NULL);
    for (i = 0; i < len; i++)
        y[i] = (x[i > 0 ? i - 1 : 0] + 2 * x[i] + x[i < len - 1 ? i + 1 : len - 1]) / 4;
    (*env)->ReleaseDoubleArrayElements(env, in, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, out, y, 0);
    return out;
}
