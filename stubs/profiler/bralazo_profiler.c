/*
 * Stand-in for the Bralazo native profiler library (the JVMTI agent that
 * profiler.ProfilerConfigWindow starts with -agentpath:<library>=<ini>), which
 * cannot be had. This small JVMTI agent writes the trace format that
 * bralazo.log.TextLogLineParser reads.
 *
 * Build:  gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *             -o target/libbralazoprofiler.so stubs/profiler/bralazo_profiler.c
 * Use:    java -agentpath:/abs/target/libbralazoprofiler.so=/abs/config.ini Main
 *
 * The option is the path of an .ini written by bralazo.profiler.ProfilerConfig
 * (key=value lines, lines starting with ';' are comments). Keys read:
 *   LogfileDirectory       the trace goes to <LogfileDirectory>/bralazo.log
 *   PackageFilter, ClassFilter, MethodFilter (repeatable; '*' and '?' wildcards)
 *                          package pattern: package or full class name, e.g. java.*
 *                          class pattern:   full or simple class name, e.g. a.b.Foo$In,
 *                                           Foo$In or In
 *                          method pattern:  method name, or Class.method
 *   FilterMode             0: matches are left out; 1: only matches are traced
 *   RecordThreadID         0: no "@<thread>" prefixes and no "@thread" lines; as the
 *                          format cannot then tell threads apart, only the first
 *                          thread that makes a traced call is traced
 *   RecordMethodCallCount  0: the count field holds -1 (the parser's "no count";
 *                          the viewer then numbers the calls itself)
 * Every other key is ignored. Classes of the JDK (java., javax., jdk., sun.,
 * com.sun., ...), JVM-generated lambda classes and native methods are never
 * traced. Each run overwrites bralazo.log; calls still open when the VM dies
 * (System.exit, daemon threads) stay open in the log.
 *
 * Speed: method events make the JVM interpret everything, and on Java 17 reading
 * the receiver (GetLocalInstance) costs a VM operation per traced instance call,
 * so expect some tens of microseconds per traced call.
 */
#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <sys/stat.h>

#define LOG_NAME "bralazo.log"

static jvmtiEnv *jvmti;
static jrawMonitorID out_lock;   /* guards the log file, counters and tags */
static jrawMonitorID table_lock; /* guards inserts into the method table */
static FILE *out;
static int dead;
static int next_count = 1, next_object = 1, next_thread = 1;
static int record_thread_id = 1, record_count = 1, filter_mode = 0;
static char *log_dir;

typedef struct { char **v; int n; } List;
static List package_filters, class_filters, method_filters;

/* ---------------------------------------------------------------- strings */

static char *dup_n(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static char *trim(char *s) {
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) e--;
    *e = 0;
    return s;
}

/* '*' matches any run of characters, '?' any one character. */
static int glob(const char *p, const char *s) {
    if (*p == 0) return *s == 0;
    if (*p == '*') {
        for (;; s++) {
            if (glob(p + 1, s)) return 1;
            if (*s == 0) return 0;
        }
    }
    if (*s == 0) return 0;
    return (*p == '?' || *p == *s) && glob(p + 1, s + 1);
}

/* Appends the Java name of the JVM type at *sig ("I", "[Lp/A$B;") and advances *sig. */
static void append_type(char *buf, const char **sig) {
    int dims = 0;
    const char *s = *sig, *name;
    while (*s == '[') { dims++; s++; }
    switch (*s) {
    case 'V': name = "void"; break;
    case 'Z': name = "boolean"; break;
    case 'B': name = "byte"; break;
    case 'C': name = "char"; break;
    case 'S': name = "short"; break;
    case 'I': name = "int"; break;
    case 'J': name = "long"; break;
    case 'F': name = "float"; break;
    case 'D': name = "double"; break;
    case 'L': {
        char *d = buf + strlen(buf);
        for (s++; *s && *s != ';'; s++) *d++ = (*s == '/') ? '.' : *s;
        *d = 0;
        name = "";
        break;
    }
    default: name = "?"; break;
    }
    strcat(buf, name);
    if (*s) s++;
    while (dims-- > 0) strcat(buf, "[]");
    *sig = s;
}

/* "Lp/A$B;" -> "p.A$B" (malloc'ed). */
static char *class_name(const char *sig) {
    char *buf = calloc(strlen(sig) + 1, 1);
    append_type(buf, &sig);
    return buf;
}

/* ---------------------------------------------------------------- .ini */

static void add(List *l, const char *v) {
    if (*v == 0) return;
    l->v = realloc(l->v, sizeof(char *) * (l->n + 1));
    l->v[l->n++] = strdup(v);
}

static int read_ini(const char *path) {
    char line[8192];
    int seen_dir = 0, seen_tid = 0, seen_cnt = 0, seen_mode = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        char *eq, *key, *val;
        if (line[0] == ';' || (eq = strchr(line, '=')) == NULL) continue;
        *eq = 0;
        key = trim(line);
        val = trim(eq + 1);
        /* single-value keys: the first occurrence wins, as in ProfilerConfig */
        if (!strcmp(key, "LogfileDirectory") && !seen_dir++) log_dir = strdup(val);
        else if (!strcmp(key, "RecordThreadID") && !seen_tid++) record_thread_id = strcmp(val, "0") != 0;
        else if (!strcmp(key, "RecordMethodCallCount") && !seen_cnt++) record_count = strcmp(val, "0") != 0;
        else if (!strcmp(key, "FilterMode") && !seen_mode++) filter_mode = strcmp(val, "0") != 0;
        else if (!strcmp(key, "PackageFilter")) add(&package_filters, val);
        else if (!strcmp(key, "ClassFilter")) add(&class_filters, val);
        else if (!strcmp(key, "MethodFilter")) add(&method_filters, val);
    }
    fclose(f);
    return 1;
}

/* ---------------------------------------------------------------- method table */

typedef struct {
    int traced;
    int is_static;
    char *head;  /* "<return type> <class>" */
    char *tail;  /* "<method>(<arg>,<arg>){" */
} MethodInfo;

typedef struct { jmethodID key; MethodInfo *info; } Slot;
typedef struct { size_t mask, used; Slot *slots; } Table;

static Table *table; /* read without a lock; replaced (never freed) when it grows */

static size_t hash(jmethodID m) {
    return (size_t)(((uintptr_t)m >> 3) * 0x9E3779B97F4A7C15ULL);
}

static MethodInfo *table_find(Table *t, jmethodID m) {
    size_t i = hash(m) & t->mask;
    for (;; i = (i + 1) & t->mask) {
        jmethodID k = __atomic_load_n(&t->slots[i].key, __ATOMIC_ACQUIRE);
        if (k == m) return t->slots[i].info;
        if (k == NULL) return NULL;
    }
}

static void table_put(Table *t, jmethodID m, MethodInfo *info) {
    size_t i = hash(m) & t->mask;
    while (t->slots[i].key != NULL) i = (i + 1) & t->mask;
    t->slots[i].info = info;
    __atomic_store_n(&t->slots[i].key, m, __ATOMIC_RELEASE);
    t->used++;
}

static Table *table_new(size_t size) {
    Table *t = calloc(1, sizeof *t);
    t->mask = size - 1;
    t->slots = calloc(size, sizeof(Slot));
    return t;
}

static const char *JDK_PREFIXES[] = {
    "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.ietf.jgss.",
    "org.w3c.dom.", "org.xml.sax.", NULL
};

static int matches_filters(const char *cls, const char *method) {
    int i;
    const char *dot = strrchr(cls, '.');
    const char *simple = dot ? dot + 1 : cls;
    const char *nested = strrchr(simple, '$') ? strrchr(simple, '$') + 1 : simple;
    char *pkg = dup_n(cls, dot ? (size_t)(dot - cls) : 0);
    char *qualified = malloc(strlen(cls) + strlen(method) + 2);
    int hit = 0;
    for (i = 0; !hit && i < package_filters.n; i++)
        hit = glob(package_filters.v[i], pkg) || glob(package_filters.v[i], cls);
    for (i = 0; !hit && i < class_filters.n; i++)
        hit = glob(class_filters.v[i], cls) || glob(class_filters.v[i], simple)
              || glob(class_filters.v[i], nested);
    for (i = 0; !hit && i < method_filters.n; i++) {
        const char *p = method_filters.v[i];
        hit = glob(p, method);
        if (!hit) { sprintf(qualified, "%s.%s", cls, method); hit = glob(p, qualified); }
        if (!hit) { sprintf(qualified, "%s.%s", simple, method); hit = glob(p, qualified); }
    }
    free(pkg);
    free(qualified);
    return hit;
}

static MethodInfo *describe(jmethodID m) {
    MethodInfo *info = calloc(1, sizeof *info);
    jclass klass = NULL;
    char *csig = NULL, *name = NULL, *msig = NULL, *cls = NULL;
    jint mods = 0;
    int i;

    if ((*jvmti)->GetMethodDeclaringClass(jvmti, m, &klass) != JVMTI_ERROR_NONE
        || (*jvmti)->GetClassSignature(jvmti, klass, &csig, NULL) != JVMTI_ERROR_NONE
        || (*jvmti)->GetMethodName(jvmti, m, &name, &msig, NULL) != JVMTI_ERROR_NONE
        || (*jvmti)->GetMethodModifiers(jvmti, m, &mods) != JVMTI_ERROR_NONE)
        goto done;
    cls = class_name(csig);

    info->traced = 1;
    for (i = 0; JDK_PREFIXES[i]; i++)
        if (strncmp(cls, JDK_PREFIXES[i], strlen(JDK_PREFIXES[i])) == 0) info->traced = 0;
    if (strstr(cls, "$$Lambda") || (mods & 0x0100 /* native */))
        info->traced = 0;
    if (info->traced && matches_filters(cls, name) != filter_mode)
        info->traced = 0;

    if (info->traced) {
        size_t n = strlen(msig) * 10 + strlen(name) + 16; /* "Z" grows to "boolean," */
        const char *s = msig + 1; /* after '(' */
        char *ret = calloc(n, 1), *tail = calloc(n, 1);
        info->is_static = (mods & 0x0008) != 0;
        sprintf(tail, "%s(", name);
        while (*s && *s != ')') {
            append_type(tail, &s);
            if (*s != ')') strcat(tail, ",");
        }
        strcat(tail, "){");
        if (*s == ')') s++;
        append_type(ret, &s);
        info->head = malloc(strlen(ret) + strlen(cls) + 2);
        sprintf(info->head, "%s %s", ret, cls);
        info->tail = tail;
        free(ret);
    }
done:
    free(cls);
    if (csig) (*jvmti)->Deallocate(jvmti, (unsigned char *)csig);
    if (name) (*jvmti)->Deallocate(jvmti, (unsigned char *)name);
    if (msig) (*jvmti)->Deallocate(jvmti, (unsigned char *)msig);
    return info;
}

static MethodInfo *method_info(jmethodID m) {
    MethodInfo *info = table_find(__atomic_load_n(&table, __ATOMIC_ACQUIRE), m);
    if (info != NULL) return info;
    (*jvmti)->RawMonitorEnter(jvmti, table_lock);
    info = table_find(table, m);
    if (info == NULL) {
        info = describe(m);
        if ((table->used + 1) * 4 > (table->mask + 1) * 3) {
            Table *bigger = table_new((table->mask + 1) * 2);
            size_t i;
            for (i = 0; i <= table->mask; i++)
                if (table->slots[i].key) table_put(bigger, table->slots[i].key, table->slots[i].info);
            __atomic_store_n(&table, bigger, __ATOMIC_RELEASE);
        }
        table_put(table, m, info);
    }
    (*jvmti)->RawMonitorExit(jvmti, table_lock);
    return info;
}

/* ---------------------------------------------------------------- threads */

typedef struct {
    int id;        /* 0 until the thread's first traced call */
    int skipped;   /* RecordThreadID=0 and this is not the traced thread */
    int depth;     /* open traced calls */
    char *exception; /* class of the last exception thrown on this thread */
} ThreadState;

static ThreadState *thread_state(int create) {
    ThreadState *ts = NULL;
    (*jvmti)->GetThreadLocalStorage(jvmti, NULL, (void **)&ts);
    if (ts == NULL && create) {
        ts = calloc(1, sizeof *ts);
        (*jvmti)->SetThreadLocalStorage(jvmti, NULL, ts);
    }
    return ts;
}

/* Called with out_lock held, at the thread's first traced call. */
static void first_call(ThreadState *ts, jthread thread) {
    jvmtiThreadInfo ti;
    if (!record_thread_id && next_thread > 1) {
        ts->skipped = 1;
        return;
    }
    ts->id = next_thread++;
    if (!record_thread_id) return;
    memset(&ti, 0, sizeof ti);
    if ((*jvmti)->GetThreadInfo(jvmti, thread, &ti) == JVMTI_ERROR_NONE && ti.name) {
        char *c;
        for (c = ti.name; *c; c++) if (*c == '\n' || *c == '\r') *c = ' ';
        fprintf(out, "@thread %d = \"%s\"\n", ts->id, ti.name);
        (*jvmti)->Deallocate(jvmti, (unsigned char *)ti.name);
    } else {
        fprintf(out, "@thread %d = \"thread-%d\"\n", ts->id, ts->id);
    }
}

static void prefix(ThreadState *ts) {
    if (record_thread_id) fprintf(out, "@%d ", ts->id);
}

/* ---------------------------------------------------------------- events */

static void JNICALL on_method_entry(jvmtiEnv *j, JNIEnv *env, jthread thread, jmethodID m) {
    MethodInfo *info = method_info(m);
    ThreadState *ts;
    jobject self = NULL;
    jlong tag = 0;
    if (!info->traced) return;
    ts = thread_state(1);
    if (ts == NULL || ts->skipped) return;
    if (!info->is_static) (*jvmti)->GetLocalInstance(jvmti, NULL, 0, &self);

    (*jvmti)->RawMonitorEnter(jvmti, out_lock);
    if (!dead) {
        if (ts->id == 0) first_call(ts, thread);
        if (!ts->skipped) {
            if (!info->is_static) {
                if (self == NULL || (*jvmti)->GetTag(jvmti, self, &tag) != JVMTI_ERROR_NONE) tag = 0;
                if (tag == 0) {
                    tag = next_object++;
                    if (self != NULL) (*jvmti)->SetTag(jvmti, self, tag);
                }
            }
            prefix(ts);
            if (record_count) fprintf(out, "%d ", next_count++);
            else fputs("-1 ", out);
            fprintf(out, "%s(%d).%s\n", info->head, (int)tag, info->tail);
            ts->depth++;
        }
    }
    (*jvmti)->RawMonitorExit(jvmti, out_lock);
    if (self != NULL) (*env)->DeleteLocalRef(env, self);
}

static void JNICALL on_method_exit(jvmtiEnv *j, JNIEnv *env, jthread thread, jmethodID m,
                                   jboolean by_exception, jvalue value) {
    MethodInfo *info = method_info(m);
    ThreadState *ts;
    if (!info->traced) return;
    ts = thread_state(0);
    if (ts == NULL || ts->skipped || ts->depth == 0) return;
    (*jvmti)->RawMonitorEnter(jvmti, out_lock);
    if (!dead) {
        prefix(ts);
        if (by_exception) fprintf(out, "} %s\n", ts->exception ? ts->exception : "java.lang.Throwable");
        else fputs("}\n", out);
        ts->depth--;
    }
    (*jvmti)->RawMonitorExit(jvmti, out_lock);
}

static void JNICALL on_exception(jvmtiEnv *j, JNIEnv *env, jthread thread, jmethodID m,
                                 jlocation loc, jobject exception, jmethodID cm, jlocation cloc) {
    ThreadState *ts = thread_state(0);
    jclass klass;
    char *sig = NULL;
    if (ts == NULL || ts->depth == 0 || ts->skipped) return;
    klass = (*env)->GetObjectClass(env, exception);
    if ((*jvmti)->GetClassSignature(jvmti, klass, &sig, NULL) == JVMTI_ERROR_NONE) {
        free(ts->exception);
        ts->exception = class_name(sig);
        (*jvmti)->Deallocate(jvmti, (unsigned char *)sig);
    }
    (*env)->DeleteLocalRef(env, klass);
}

static void JNICALL on_thread_end(jvmtiEnv *j, JNIEnv *env, jthread thread) {
    ThreadState *ts = thread_state(0);
    if (ts == NULL) return;
    (*jvmti)->SetThreadLocalStorage(jvmti, NULL, NULL);
    free(ts->exception);
    free(ts);
}

static void JNICALL on_vm_init(jvmtiEnv *j, JNIEnv *env, jthread thread) {
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_METHOD_ENTRY, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_METHOD_EXIT, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_EXCEPTION, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
}

static void JNICALL on_vm_death(jvmtiEnv *j, JNIEnv *env) {
    (*jvmti)->RawMonitorEnter(jvmti, out_lock);
    if (!dead) {
        dead = 1;
        fclose(out);
    }
    (*jvmti)->RawMonitorExit(jvmti, out_lock);
}

/* ---------------------------------------------------------------- loading */

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiCapabilities caps;
    jvmtiEventCallbacks cb;
    char *path;

    if (options == NULL || *options == 0) {
        fprintf(stderr, "bralazo profiler: usage -agentpath:<library>=<config.ini>\n");
        return JNI_ERR;
    }
    if (!read_ini(options)) {
        fprintf(stderr, "bralazo profiler: cannot read %s\n", options);
        return JNI_ERR;
    }
    if (log_dir == NULL || *log_dir == 0) log_dir = ".";
    mkdir(log_dir, 0777); /* fails harmlessly when it exists */
    path = malloc(strlen(log_dir) + sizeof(LOG_NAME) + 2);
    sprintf(path, "%s/%s", log_dir, LOG_NAME);
    out = fopen(path, "w");
    if (out == NULL) {
        fprintf(stderr, "bralazo profiler: cannot write %s\n", path);
        return JNI_ERR;
    }
    setvbuf(out, NULL, _IOFBF, 1 << 16);
    free(path);

    if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_9) != JNI_OK) {
        fprintf(stderr, "bralazo profiler: JVMTI 9 or later is needed\n");
        return JNI_ERR;
    }
    memset(&caps, 0, sizeof caps);
    caps.can_generate_method_entry_events = 1;
    caps.can_generate_method_exit_events = 1;
    caps.can_generate_exception_events = 1;
    caps.can_tag_objects = 1;
    caps.can_access_local_variables = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE) {
        fprintf(stderr, "bralazo profiler: the JVM lacks a needed JVMTI capability\n");
        return JNI_ERR;
    }
    table = table_new(1 << 14);
    (*jvmti)->CreateRawMonitor(jvmti, "bralazo log", &out_lock);
    (*jvmti)->CreateRawMonitor(jvmti, "bralazo methods", &table_lock);

    memset(&cb, 0, sizeof cb);
    cb.VMInit = on_vm_init;
    cb.VMDeath = on_vm_death;
    cb.MethodEntry = on_method_entry;
    cb.MethodExit = on_method_exit;
    cb.Exception = on_exception;
    cb.ThreadEnd = on_thread_end;
    (*jvmti)->SetEventCallbacks(jvmti, &cb, sizeof cb);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_DEATH, NULL);
    return JNI_OK;
}
