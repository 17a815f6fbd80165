// Stand-in for the game's native engine (libacountry): every native method of the project; records and prints each call.
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#if __has_include("com_ralvanex_acountry_GameMain.h")
#include "com_ralvanex_acountry_GameMain.h"
#include "com_ralvanex_acountry_ChatClientAdapter.h"
#include "com_ralvanex_acountry_PlatformUI.h"
#include "com_ralvanex_acountry_Logger.h"
#include "com_ralvanex_acountry_adsreward_AdsProvider.h"
#include "com_ralvanex_acountry_adsreward_SqBidderKit.h"
#include "com_ralvanex_acountry_iap_InAppPurchaseBase.h"
#include "com_ralvanex_acountry_socnetapi_FacebookDelegate.h"
#include "com_ralvanex_acountry_socnetapi_NativeAuthDialog.h"
#include "com_ralvanex_acountry_socnetapi_NetworkAdapter.h"
#include "com_ralvanex_acountry_support_HelpshiftSupportDelegateImpl.h"
#include "engine_Engine.h"
#endif

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls;                 // "name(arg, arg)", oldest first
static size_t ncalls, capcalls;
static char **answers;               // pairs: method, value (set by Engine.answer)
static size_t nanswers;
static volatile int chat_logged_in;  // ChatClientAdapter.isLoginCompleted

// Object argument as text: String.valueOf(obj) ("null" for null, a String as itself).
static void put_object(JNIEnv *e, FILE *out, jobject obj)
{
    jclass str = (*e)->FindClass(e, "java/lang/String");
    jmethodID valueOf = (*e)->GetStaticMethodID(e, str, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*e)->CallStaticObjectMethod(e, str, valueOf, obj);
    const char *chars = (*e)->GetStringUTFChars(e, text, NULL);
    fputs(chars, out);
    (*e)->ReleaseStringUTFChars(e, text, chars);
    (*e)->DeleteLocalRef(e, text);
    (*e)->DeleteLocalRef(e, str);
}

// Records "name(args)"; sig gives the argument types as JNI letters: Z I J F D, L for an object.
// print = 0 records without printing.
static void record(JNIEnv *e, int print, const char *name, const char *sig, ...)
{
    char *line = NULL;
    size_t len = 0;
    FILE *out = open_memstream(&line, &len);
    va_list ap;
    va_start(ap, sig);
    fprintf(out, "%s(", name);
    for (const char *t = sig; *t; t++) {
        if (t != sig)
            fputs(", ", out);
        switch (*t) {
            case 'Z': fputs(va_arg(ap, int) ? "true" : "false", out); break;
            case 'I': fprintf(out, "%d", va_arg(ap, int)); break;
            case 'J': fprintf(out, "%lld", (long long) va_arg(ap, jlong)); break;
            case 'F': case 'D': fprintf(out, "%.1f", va_arg(ap, double)); break;
            default: put_object(e, out, va_arg(ap, jobject)); break;
        }
    }
    va_end(ap);
    fputc(')', out);
    fclose(out);

    pthread_mutex_lock(&lock);
    if (ncalls == capcalls) {
        capcalls = capcalls ? capcalls * 2 : 256;
        calls = realloc(calls, capcalls * sizeof(char *));
    }
    calls[ncalls++] = line;
    if (print) {
        printf("[engine] %s\n", line);
        fflush(stdout);
    }
    pthread_mutex_unlock(&lock);
}

#define rec(e, name, ...) record(e, 1, name, __VA_ARGS__)

// The answer Engine.answer set for a method, as a copy to free, or NULL.
static char *answer_of(const char *name)
{
    char *value = NULL;
    pthread_mutex_lock(&lock);
    for (size_t i = 0; i < nanswers; i++)
        if (strcmp(answers[2 * i], name) == 0)
            value = strdup(answers[2 * i + 1]);
    pthread_mutex_unlock(&lock);
    return value;
}

static jboolean ret_z(const char *name, jboolean dflt)
{
    char *v = answer_of(name);
    jboolean r = v ? strcmp(v, "true") == 0 : dflt;
    free(v);
    return r;
}

static jint ret_i(const char *name, jint dflt)
{
    char *v = answer_of(name);
    jint r = v ? (jint) strtol(v, NULL, 10) : dflt;
    free(v);
    return r;
}

static jstring ret_s(JNIEnv *e, const char *name, const char *dflt)
{
    char *v = answer_of(name);
    const char *s = v ? v : dflt;
    jstring r = s ? (*e)->NewStringUTF(e, s) : NULL;
    free(v);
    return r;
}

// nativeGetAdvestingKeys: "<netkey> <uniqueString> <value...>" lines of the key table; "-" stands
// for an empty or null uniqueString. NULL when no entry matches. An Engine.answer set for
// nativeGetAdvestingKeys is answered instead (e.g. "": no network has keys).
static char *advertising_keys(const char *net, const char *uniq)
{
    const char *path = getenv("ACOUNTRY_ADVERTISING_KEYS");
    FILE *f = fopen(path ? path : "stubs/engine/advertising_keys.txt", "r");
    char line[1024], *found = NULL;
    if (!f)
        return NULL;
    if (!uniq || !*uniq)
        uniq = "-";
    while (!found && fgets(line, sizeof line, f)) {
        char *save, *k = strtok_r(line, " \t\r\n", &save), *u = strtok_r(NULL, " \t\r\n", &save);
        if (!k || k[0] == '#' || !u || strcmp(k, net ? net : "") != 0 || strcmp(u, uniq) != 0)
            continue;
        char *v = save + strspn(save, " \t");
        v[strcspn(v, "\r\n")] = 0;
        if (*v)
            found = strdup(v);
    }
    fclose(f);
    return found;
}

/* ---- test access: engine.Engine ---- */

JNIEXPORT jobjectArray JNICALL Java_engine_Engine_calls(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&lock);
    jobjectArray all = (*e)->NewObjectArray(e, (jsize) ncalls, (*e)->FindClass(e, "java/lang/String"), NULL);
    for (size_t i = 0; i < ncalls; i++) {
        jstring s = (*e)->NewStringUTF(e, calls[i]);
        (*e)->SetObjectArrayElement(e, all, (jsize) i, s);
        (*e)->DeleteLocalRef(e, s);
    }
    pthread_mutex_unlock(&lock);
    return all;
}

JNIEXPORT void JNICALL Java_engine_Engine_clear(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&lock);
    for (size_t i = 0; i < ncalls; i++)
        free(calls[i]);
    ncalls = 0;
    pthread_mutex_unlock(&lock);
}

// A null value takes the method back to its default answer.
JNIEXPORT void JNICALL Java_engine_Engine_answer(JNIEnv *e, jclass c, jstring method, jstring value)
{
    const char *m = (*e)->GetStringUTFChars(e, method, NULL);
    const char *v = value ? (*e)->GetStringUTFChars(e, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    for (size_t i = 0; i < nanswers; i++)
        if (strcmp(answers[2 * i], m) == 0) {
            free(answers[2 * i]);
            free(answers[2 * i + 1]);
            answers[2 * i] = answers[2 * (nanswers - 1)];
            answers[2 * i + 1] = answers[2 * (nanswers - 1) + 1];
            nanswers--;
            break;
        }
    if (v) {
        answers = realloc(answers, 2 * (nanswers + 1) * sizeof(char *));
        answers[2 * nanswers] = strdup(m);
        answers[2 * nanswers + 1] = strdup(v);
        nanswers++;
    }
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, method, m);
    if (v)
        (*e)->ReleaseStringUTFChars(e, value, v);
}

/* ---- the project's natives ---- */

#define FN(ret, cls, m) JNIEXPORT ret JNICALL Java_com_ralvanex_acountry_##cls##_##m
// instance natives returning void: no argument, one int, one String, one boolean, one long
#define V0(cls, m) FN(void, cls, m)(JNIEnv *e, jobject o) { rec(e, #m, ""); }
#define VI(cls, m) FN(void, cls, m)(JNIEnv *e, jobject o, jint a) { rec(e, #m, "I", a); }
#define VS(cls, m) FN(void, cls, m)(JNIEnv *e, jobject o, jstring a) { rec(e, #m, "L", a); }
#define VZ(cls, m) FN(void, cls, m)(JNIEnv *e, jobject o, jboolean a) { rec(e, #m, "Z", a); }
#define VJ(cls, m) FN(void, cls, m)(JNIEnv *e, jobject o, jlong a) { rec(e, #m, "J", a); }
// instance natives returning boolean with no argument
#define Z0(cls, m, dflt) FN(jboolean, cls, m)(JNIEnv *e, jobject o) { rec(e, #m, ""); return ret_z(#m, dflt); }

// Logger: recorded, not printed (the Java side prints its own lines).
FN(void, Logger, nativeLog)(JNIEnv *e, jclass c, jstring message) { record(e, 0, "nativeLog", "L", message); }

// GameMain
V0(GameMain, nativeCreate)
V0(GameMain, nativeDestroy)
V0(GameMain, nativeOnStart)
V0(GameMain, nativeOnResume)
V0(GameMain, nativeOnPause)
V0(GameMain, nativeOnStop)
FN(void, GameMain, nativeDeviceInfo)(JNIEnv *e, jobject o, jint width, jint height, jint paradigm, jint orientation,
        jdouble scale, jint pixelWidth, jint pixelHeight, jdouble xdpi, jdouble ydpi, jdouble ppi)
{
    rec(e, "nativeDeviceInfo", "IIIIDIIDDD", width, height, paradigm, orientation, scale, pixelWidth, pixelHeight, xdpi, ydpi, ppi);
}
Z0(GameMain, nativeInit, JNI_TRUE)
V0(GameMain, nativeOnTerminate)
Z0(GameMain, nativeGLRender, JNI_TRUE)
FN(void, GameMain, nativeOnGLInit)(JNIEnv *e, jobject o, jint w, jint h) { rec(e, "nativeOnGLInit", "II", w, h); }
FN(void, GameMain, nativeOnGLResize)(JNIEnv *e, jobject o, jint w, jint h) { rec(e, "nativeOnGLResize", "II", w, h); }
V0(GameMain, nativeOnGLDeinit)
Z0(GameMain, nativeOnBackPressed, JNI_FALSE)
FN(void, GameMain, nativeOnScroll)(JNIEnv *e, jclass c, jfloat val) { rec(e, "nativeOnScroll", "F", (double) val); }
VZ(GameMain, nativeMotionDown)
V0(GameMain, nativeMotionMove)
V0(GameMain, nativeMotionUp)
V0(GameMain, nativeMotionSend)
FN(void, GameMain, nativeMotionAppendPoint)(JNIEnv *e, jobject o, jint id, jfloat x, jfloat y)
{
    rec(e, "nativeMotionAppendPoint", "IFF", id, (double) x, (double) y);
}
V0(GameMain, nativeOnLowMemory)
V0(GameMain, nativeLowMemoryStorage)
V0(GameMain, nativeUpdateMemoryInfo)
Z0(GameMain, nativeIsDisableSleep, JNI_FALSE)
FN(jstring, GameMain, nativeGetAdvestingKeys)(JNIEnv *e, jobject o, jstring netkey, jstring uniqueString)
{
    rec(e, "nativeGetAdvestingKeys", "LL", netkey, uniqueString);
    const char *n = netkey ? (*e)->GetStringUTFChars(e, netkey, NULL) : NULL;
    const char *u = uniqueString ? (*e)->GetStringUTFChars(e, uniqueString, NULL) : NULL;
    char *value = answer_of("nativeGetAdvestingKeys");
    if (!value)
        value = advertising_keys(n, u);
    if (n)
        (*e)->ReleaseStringUTFChars(e, netkey, n);
    if (u)
        (*e)->ReleaseStringUTFChars(e, uniqueString, u);
    jstring r = value ? (*e)->NewStringUTF(e, value) : NULL;
    free(value);
    return r;
}
FN(jboolean, GameMain, nativeHandleUrl)(JNIEnv *e, jobject o, jstring uri)
{
    rec(e, "nativeHandleUrl", "L", uri);
    return ret_z("nativeHandleUrl", JNI_FALSE);
}
FN(jboolean, GameMain, nativeIsAdvertisingServiceAvailable)(JNIEnv *e, jobject o, jstring unique)
{
    rec(e, "nativeIsAdvertisingServiceAvailable", "L", unique);
    return ret_z("nativeIsAdvertisingServiceAvailable", JNI_TRUE);
}
FN(void, GameMain, nativeSetPaths)(JNIEnv *e, jobject o, jstring apk, jstring work, jstring cache)
{
    rec(e, "nativeSetPaths", "LLL", apk, work, cache);
}
FN(void, GameMain, nativeSetLanguageCode)(JNIEnv *e, jclass c, jstring language) { rec(e, "nativeSetLanguageCode", "L", language); }
VI(GameMain, nativeSetTouchSlop)
FN(jboolean, GameMain, nativeNeedOpenGLES2)(JNIEnv *e, jclass c)
{
    rec(e, "nativeNeedOpenGLES2", "");
    return ret_z("nativeNeedOpenGLES2", JNI_TRUE);
}
FN(jboolean, GameMain, nativeNeed3dRendering)(JNIEnv *e, jclass c)
{
    rec(e, "nativeNeed3dRendering", "");
    return ret_z("nativeNeed3dRendering", JNI_FALSE);
}
FN(jint, GameMain, nativeGetPrimaryPaymentSystem)(JNIEnv *e, jclass c)
{
    rec(e, "nativeGetPrimaryPaymentSystem", "");
    return ret_i("nativeGetPrimaryPaymentSystem", 0);
}
FN(jboolean, GameMain, nativeIsProduction)(JNIEnv *e, jclass c)
{
    rec(e, "nativeIsProduction", "");
    return ret_z("nativeIsProduction", JNI_FALSE);
}
FN(void, GameMain, nativeSetMemoryInfo)(JNIEnv *e, jobject o, jlong total, jlong free_memory, jlong client)
{
    rec(e, "nativeSetMemoryInfo", "JJJ", total, free_memory, client);
}
FN(void, GameMain, nativeSetPlatformInfo)(JNIEnv *e, jobject o, jstring os, jstring release, jstring manufacturer,
        jstring model, jstring device, jstring uid, jboolean rooted)
{
    rec(e, "nativeSetPlatformInfo", "LLLLLLZ", os, release, manufacturer, model, device, uid, rooted);
}
FN(void, GameMain, nativeSetNotificationCustomData)(JNIEnv *e, jclass c, jstring data, jboolean remote)
{
    rec(e, "nativeSetNotificationCustomData", "LZ", data, remote);
}
VZ(GameMain, nativeSetSkipTerminate)
VZ(GameMain, nativeSetKeepAlive)
VS(GameMain, nativeGCMSetRegistrationId)
VS(GameMain, setDeviceProxy)

// ChatClientAdapter: the login state lives here.
FN(jboolean, ChatClientAdapter, isLoginCompleted)(JNIEnv *e, jobject o)
{
    rec(e, "isLoginCompleted", "");
    return ret_z("isLoginCompleted", chat_logged_in ? JNI_TRUE : JNI_FALSE);
}
V0(ChatClientAdapter, handleConnectionCompleted)
FN(void, ChatClientAdapter, handleLoginCompleted)(JNIEnv *e, jobject o, jlong time)
{
    chat_logged_in = 1;
    rec(e, "handleLoginCompleted", "J", time);
}
FN(void, ChatClientAdapter, handleLoginFailed)(JNIEnv *e, jobject o) { chat_logged_in = 0; rec(e, "handleLoginFailed", ""); }
FN(void, ChatClientAdapter, handleConnectionFailed)(JNIEnv *e, jobject o) { chat_logged_in = 0; rec(e, "handleConnectionFailed", ""); }
FN(void, ChatClientAdapter, handleConnectionLost)(JNIEnv *e, jobject o) { chat_logged_in = 0; rec(e, "handleConnectionLost", ""); }
VS(ChatClientAdapter, handleCommandMessageReceived)
FN(void, ChatClientAdapter, handleExtensionResponse)(JNIEnv *e, jobject o, jstring cmd, jobject params)
{
    rec(e, "handleExtensionResponse", "LL", cmd, params);
}
FN(void, ChatClientAdapter, handleChatJoinCompleted)(JNIEnv *e, jobject o, jstring msgs, jstring notes)
{
    rec(e, "handleChatJoinCompleted", "LL", msgs, notes);
}
VS(ChatClientAdapter, handleChatJoinFailed)
FN(void, ChatClientAdapter, handleMessageReceived)(JNIEnv *e, jobject o, jstring sender, jstring message)
{
    rec(e, "handleMessageReceived", "LL", sender, message);
}

// PlatformUI
VJ(PlatformUI, nativeOnEditorEnterPressed)
FN(void, PlatformUI, nativeOnEditorTextChange)(JNIEnv *e, jobject o, jlong id, jstring text, jint cursor)
{
    rec(e, "nativeOnEditorTextChange", "JLI", id, text, cursor);
}
VJ(PlatformUI, nativeOnSoftKeyboardHide)
VJ(PlatformUI, nativeOnSoftKeyboardShown)
VZ(PlatformUI, nativeOnVideoEnded)
FN(jint, PlatformUI, nativeVisualLength)(JNIEnv *e, jobject o, jstring text)
{
    rec(e, "nativeVisualLength", "L", text);
    return ret_i("nativeVisualLength", text ? (*e)->GetStringLength(e, text) : 0);
}
FN(jstring, PlatformUI, nativeVisualTruncation)(JNIEnv *e, jobject o, jstring text, jint max)
{
    rec(e, "nativeVisualTruncation", "LI", text, max);
    char *v = answer_of("nativeVisualTruncation");
    if (v) {
        jstring r = (*e)->NewStringUTF(e, v);
        free(v);
        return r;
    }
    if (!text || max < 0 || (*e)->GetStringLength(e, text) <= max)
        return text;
    jchar *chars = malloc((max ? max : 1) * sizeof(jchar));
    (*e)->GetStringRegion(e, text, 0, max, chars);
    jstring r = (*e)->NewString(e, chars, max);
    free(chars);
    return r;
}

// adsreward.AdsProvider
V0(adsreward_AdsProvider, nativeOnSuccess)
V0(adsreward_AdsProvider, nativeOnError)
FN(void, adsreward_AdsProvider, nativeOnAdVideoEvent)(JNIEnv *e, jobject o, jstring rewards, jint type)
{
    rec(e, "nativeOnAdVideoEvent", "LI", rewards, type);
}
V0(adsreward_AdsProvider, nativeOnVideoSkipped)
FN(void, adsreward_AdsProvider, nativeSetErrors)(JNIEnv *e, jobject o, jint code, jstring message)
{
    rec(e, "nativeSetErrors", "IL", code, message);
}
FN(void, adsreward_AdsProvider, nativeSetAdsVideoStatus)(JNIEnv *e, jobject o, jstring adtype, jint status)
{
    rec(e, "nativeSetAdsVideoStatus", "LI", adtype, status);
}
FN(jstring, adsreward_AdsProvider, nativeGetCooldownEventId)(JNIEnv *e, jobject o, jstring key)
{
    rec(e, "nativeGetCooldownEventId", "L", key);
    return ret_s(e, "nativeGetCooldownEventId", "");
}

// adsreward.SqBidderKit
FN(jstring, adsreward_SqBidderKit, nativeGetAuctionId)(JNIEnv *e, jobject o, jint type, jstring placement)
{
    rec(e, "nativeGetAuctionId", "IL", type, placement);
    return ret_s(e, "nativeGetAuctionId", "");
}
FN(jstring, adsreward_SqBidderKit, nativeGetPlacementId)(JNIEnv *e, jobject o, jint type, jstring placement)
{
    rec(e, "nativeGetPlacementId", "IL", type, placement);
    return ret_s(e, "nativeGetPlacementId", "");
}
VS(adsreward_SqBidderKit, nativeOnAuctionCompleteCallback)
VS(adsreward_SqBidderKit, nativeOnAuctionErrorCallback)

// iap.InAppPurchaseBase
FN(jboolean, iap_InAppPurchaseBase, nativePurchaseComplete)(JNIEnv *e, jobject o, jstring productId, jstring json, jstring version)
{
    rec(e, "nativePurchaseComplete", "LLL", productId, json, version);
    return ret_z("nativePurchaseComplete", JNI_TRUE);
}
FN(void, iap_InAppPurchaseBase, nativePurchaseError)(JNIEnv *e, jobject o, jstring productId, jlong status)
{
    rec(e, "nativePurchaseError", "LJ", productId, status);
}
FN(void, iap_InAppPurchaseBase, nativeOnLoadPrices)(JNIEnv *e, jobject o, jobject prices, jobject pricesWithoutCurrency, jobject currencies)
{
    rec(e, "nativeOnLoadPrices", "LLL", prices, pricesWithoutCurrency, currencies);
}

// socnetapi.FacebookDelegate, socnetapi.NativeAuthDialog, support.HelpshiftSupportDelegateImpl
V0(socnetapi_FacebookDelegate, nativeFBinPrefs)
V0(socnetapi_FacebookDelegate, nativeResetLastNetwork)
V0(socnetapi_FacebookDelegate, nativeRegisterExternLaunchNetworkFb)
V0(socnetapi_NativeAuthDialog, nativeShowAuthDialog)
FN(void, support_HelpshiftSupportDelegateImpl, nativeAddMetadata)(JNIEnv *e, jobject o, jstring key, jstring value)
{
    rec(e, "nativeAddMetadata", "LL", key, value);
}

// socnetapi.NetworkAdapter
V0(socnetapi_NetworkAdapter, nativeNotifyLogout)
FN(void, socnetapi_NetworkAdapter, nativeOnLoginRequestComplete)(JNIEnv *e, jobject o, jstring profile, jstring token,
        jstring authParameters, jstring gameInfo)
{
    rec(e, "nativeOnLoginRequestComplete", "LLLL", profile, token, authParameters, gameInfo);
}
VI(socnetapi_NetworkAdapter, nativeOnLoginRequestError)
V0(socnetapi_NetworkAdapter, nativeRefreshFriends)
V0(socnetapi_NetworkAdapter, nativeOnFriendsRequestComplete)
VI(socnetapi_NetworkAdapter, nativeOnFriendsRequestError)
V0(socnetapi_NetworkAdapter, nativeOnSendToWallComplete)
VI(socnetapi_NetworkAdapter, nativeOnSendToWallError)
V0(socnetapi_NetworkAdapter, nativeOnLogoutComplete)
VI(socnetapi_NetworkAdapter, nativeOnLogoutError)
V0(socnetapi_NetworkAdapter, nativeOnInviteFriendComplete)
VI(socnetapi_NetworkAdapter, nativeOnInviteFriendError)
FN(void, socnetapi_NetworkAdapter, nativeOnShowInviteFriendComplete)(JNIEnv *e, jobject o, jstring recipients, jstring sign)
{
    rec(e, "nativeOnShowInviteFriendComplete", "LL", recipients, sign);
}
VI(socnetapi_NetworkAdapter, nativeOnShowInviteFriendError)
FN(void, socnetapi_NetworkAdapter, nativeOnUsersProfilesRequestComplete)(JNIEnv *e, jobject o, jstring profiles, jlong id)
{
    rec(e, "nativeOnUsersProfilesRequestComplete", "LJ", profiles, id);
}
FN(void, socnetapi_NetworkAdapter, nativeOnUsersProfilesRequestError)(JNIEnv *e, jobject o, jint code, jlong id)
{
    rec(e, "nativeOnUsersProfilesRequestError", "IJ", code, id);
}
V0(socnetapi_NetworkAdapter, nativeOnSendAchievementComplete)
VI(socnetapi_NetworkAdapter, nativeOnSendAchievementError)
V0(socnetapi_NetworkAdapter, nativeOnQueryRequestsComplete)
VI(socnetapi_NetworkAdapter, nativeOnQueryRequestsError)
V0(socnetapi_NetworkAdapter, nativeOnCheckUserFriendsPermissionComplete)
VI(socnetapi_NetworkAdapter, nativeOnCheckUserFriendsPermissionError)
V0(socnetapi_NetworkAdapter, nativeOnQueryUserFriendsPermissionComplete)
VI(socnetapi_NetworkAdapter, nativeOnQueryUserFriendsPermissionError)
V0(socnetapi_NetworkAdapter, nativeOnQuerySocialLeaderboardComplete)
VI(socnetapi_NetworkAdapter, nativeOnQuerySocialLeaderboardError)
V0(socnetapi_NetworkAdapter, nativeOnUnregisterComplete)
VI(socnetapi_NetworkAdapter, nativeOnUnregisterError)
V0(socnetapi_NetworkAdapter, nativeOnSendScoreComplete)
VI(socnetapi_NetworkAdapter, nativeOnSendScoreError)
VS(socnetapi_NetworkAdapter, nativeOnRequestCreated)
