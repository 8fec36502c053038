/*
 * Stand-in for the native crash tracer (libraries backtrace and backtrace-lib, de.brilaro.c.Tracer): on a
 * fatal signal it writes a line with the signal number into a file in the given folder, then lets the signal
 * end the process as before. The handler that was installed before (the runtime's: the JVM, like ART, handles
 * SIGSEGV for its own null checks) gets the signal first; a signal it handles is not fatal. crashNow raises
 * SIGSEGV.
 */
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>

static char g_folder[1024];
static char g_tag[64] = "Tracer";
static struct sigaction g_old[65];

static void on_signal(int sig, siginfo_t *info, void *ctx) {
    struct sigaction *old = sig > 0 && sig < 65 ? &g_old[sig] : NULL;
    if (old && (old->sa_flags & SA_SIGINFO) && old->sa_sigaction) {
        old->sa_sigaction(sig, info, ctx);
        return;
    }
    if (old && old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
        return;
    }
    char path[1200];
    snprintf(path, sizeof(path), "%s/crash-%d.txt", g_folder, (int) getpid());
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd >= 0) {
        char line[128];
        int n = snprintf(line, sizeof(line), "%s: fatal signal %d\n", g_tag, sig);
        if (write(fd, line, n) < 0) { /* nothing left to do */ }
        close(fd);
    }
    signal(sig, SIG_DFL);
    raise(sig);
}

JNIEXPORT jboolean JNICALL Java_de_brilaro_c_Tracer_installTracer(JNIEnv *env, jclass clazz, jstring outFolder, jintArray signals) {
    const char *f = (*env)->GetStringUTFChars(env, outFolder, NULL);
    snprintf(g_folder, sizeof(g_folder), "%s", f);
    (*env)->ReleaseStringUTFChars(env, outFolder, f);
    jsize n = signals ? (*env)->GetArrayLength(env, signals) : 0;
    jint sigs[64];
    if (n > 64) n = 64;
    if (n) (*env)->GetIntArrayRegion(env, signals, 0, n, sigs);
    struct sigaction sa;
    memset(&sa, 0, sizeof(sa));
    sa.sa_sigaction = on_signal;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESTART;
    sigemptyset(&sa.sa_mask);
    for (jsize i = 0; i < n; i++) {
        struct sigaction prev;
        if (sigs[i] <= 0 || sigs[i] >= 65 || sigaction(sigs[i], &sa, &prev) != 0) return JNI_FALSE;
        /* installed again (a second start in one process): keep the handler from before the first */
        if (prev.sa_sigaction != on_signal) g_old[sigs[i]] = prev;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_brilaro_c_Tracer_crashNow(JNIEnv *env, jclass clazz) { raise(SIGSEGV); }

JNIEXPORT void JNICALL Java_de_brilaro_c_Tracer_setLogTag(JNIEnv *env, jclass clazz, jstring tag) {
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    snprintf(g_tag, sizeof(g_tag), "%s", t);
    (*env)->ReleaseStringUTFChars(env, tag, t);
}
