/*
 * NativeLinuxMP.c - the native methods of the JNativeMobilePort4Linux* classes.
 *
 * Built once per class (PORT_CLASS names it) into the class path resource
 * com/dravalor/mobilejpos/JNativeMobilePort/NativeLinux{Serial,Parallel,USB,Ethernet}MP.
 * Port names: SOCKET:host:port connects over TCP; COM:path, USB:path and LPT:path
 * open that device file, a terminal in raw mode (baud=N in the port settings).
 * Status comes from the ESC/POS real-time requests DLE EOT n.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

#define CAT2(a, b) a##b
#define CAT(a, b) CAT2(a, b)
#define FN(name) CAT(CAT(Java_com_dravalor_mobilejpos_JNativeMobilePort_, PORT_CLASS), CAT(__1, name))

#define MAX_PORTS 16
/* the callers ask for status with 10 ms, less than a round trip through a serial bridge or a network */
#define STATUS_MIN_MS 500

/* the tags JNativeSharedPortException(String) reads */
#define CAN_NOT_OPEN_DEVICE "CAN_NOT_OPEN_DEVICE          "
#define TOO_MANY_PORTS "TOO_MANY_PORTS_ALREADY_OPENED"
#define COMM_FAILURE "COMM_FAILURE                 "
#define PORT_NOT_OPENED "PORT_NOT_OPENED              "

typedef struct {
	jobject owner;	/* the Java port object; NULL while the slot is free */
	int fd;
	int tty;
	int sock;
	pthread_mutex_t lock;	/* one call at a time on a port */
} Port;

typedef struct {
	pthread_mutex_t lock;	/* the table's */
	Port port[MAX_PORTS];
} Ports;

/*
 * The Java classes load a fresh temporary copy of this library for every port object, and the
 * JVM may link each native method to any loaded copy: all copies use the table of the first,
 * which makes itself global so that the later ones find it.
 */
static Ports own;
static Ports *table;

JNIEXPORT Ports *mobilejpos_ports(void)
{
	return &own;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	Ports *(*first)(void) = (Ports *(*)(void))dlsym(RTLD_DEFAULT, "mobilejpos_ports");
	Dl_info self;

	table = first != NULL ? first() : &own;
	if (table == &own) {
		pthread_mutex_init(&own.lock, NULL);
		for (int i = 0; i < MAX_PORTS; i++)
			pthread_mutex_init(&own.port[i].lock, NULL);
		if (dladdr(&own, &self) != 0)
			dlopen(self.dli_fname, RTLD_NOW | RTLD_NOLOAD | RTLD_GLOBAL);
	}
	return JNI_VERSION_1_6;
}

static void fail(JNIEnv *env, const char *tag, const char *what, int err)
{
	char msg[512];
	jclass c = (*env)->FindClass(env, "com/dravalor/mobilejpos/JNativeMobilePort/JNativeSharedPortException");

	snprintf(msg, sizeof msg, "%s%s%s%s", tag, what, err ? ": " : "", err ? strerror(err) : "");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

static Port *find(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_PORTS; i++)
		if (table->port[i].owner != NULL && (*env)->IsSameObject(env, table->port[i].owner, self))
			return &table->port[i];
	return NULL;
}

/* the port of this object, locked; NULL with an exception when it is not open */
static Port *acquire(JNIEnv *env, jobject self)
{
	Port *p;

	pthread_mutex_lock(&table->lock);
	p = find(env, self);
	if (p != NULL)
		pthread_mutex_lock(&p->lock);
	pthread_mutex_unlock(&table->lock);
	if (p == NULL)
		fail(env, PORT_NOT_OPENED, "the port is not open", 0);
	return p;
}

static int connect_tcp(const char *where)
{
	char host[256];
	const char *colon = strrchr(where, ':');
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *list, *a;
	int fd = -1, one = 1;

	if (colon == NULL || colon - where >= (long)sizeof host) {
		errno = EINVAL;
		return -1;
	}
	memcpy(host, where, colon - where);
	host[colon - where] = 0;
	if (getaddrinfo(host, colon + 1, &hints, &list) != 0) {
		errno = EHOSTUNREACH;
		return -1;
	}
	for (a = list; a != NULL && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
			int err = errno;
			close(fd);
			fd = -1;
			errno = err;
		}
	}
	freeaddrinfo(list);
	if (fd >= 0)
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	return fd;
}

static speed_t speed_of(const char *settings)
{
	const char *b = settings != NULL ? strstr(settings, "baud=") : NULL;

	switch (b != NULL ? atoi(b + 5) : 0) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return 0;
	}
}

static int set_raw(int fd, const char *settings)
{
	struct termios t;
	speed_t speed = speed_of(settings);

	if (tcgetattr(fd, &t) != 0)
		return -1;
	cfmakeraw(&t);
	t.c_cflag |= CLOCAL | CREAD;
	if (speed != 0) {
		cfsetispeed(&t, speed);
		cfsetospeed(&t, speed);
	}
	return tcsetattr(fd, TCSANOW, &t);
}

static int write_all(Port *p, const unsigned char *data, int size)
{
	int done = 0;

	while (done < size) {
		ssize_t n = p->sock ? send(p->fd, data + done, size - done, MSG_NOSIGNAL)
				: write(p->fd, data + done, size - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		done += n;
	}
	return done;
}

/* up to size bytes within ms; the count, 0 when nothing came, -1 on an error */
static int read_within(Port *p, unsigned char *data, int size, int ms)
{
	struct pollfd w = { .fd = p->fd, .events = POLLIN };
	int r;

	do
		r = poll(&w, 1, ms);
	while (r < 0 && errno == EINTR);
	if (r <= 0)
		return r;
	r = read(p->fd, data, size);
	return r == 0 ? -1 : r;
}

/* drops whatever the printer sent before a request */
static void discard(Port *p)
{
	unsigned char junk[256];

	if (p->tty) {
		tcflush(p->fd, TCIFLUSH);
		return;
	}
	for (int i = 0; i < 64 && read_within(p, junk, sizeof junk, 0) > 0; i++)
		;
}

/* the answer to DLE EOT n, or -1 when none came within ms */
static int ask(Port *p, int n, int ms)
{
	unsigned char request[3] = { 0x10, 0x04, (unsigned char)n }, answer;

	discard(p);
	if (write_all(p, request, sizeof request) < 0)
		return -1;
	return read_within(p, &answer, 1, ms) == 1 ? answer : -1;
}

JNIEXPORT jboolean JNICALL FN(openPort)(JNIEnv *env, jobject self, jstring jname, jstring jsettings)
{
	const char *name, *settings, *path;
	int fd, tty = 0, sock = 0, err = 0;
	Port *p = NULL;

	if (jname == NULL) {
		fail(env, CAN_NOT_OPEN_DEVICE, "no port name", 0);
		return JNI_TRUE;
	}
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	settings = jsettings != NULL ? (*env)->GetStringUTFChars(env, jsettings, NULL) : NULL;
	if (strncmp(name, "SOCKET:", 7) == 0) {
		sock = 1;
		fd = connect_tcp(name + 7);
	} else {
		path = strchr(name, ':');
		fd = open(path != NULL ? path + 1 : name, O_RDWR | O_NOCTTY);
		tty = fd >= 0 && isatty(fd);
		if (tty && set_raw(fd, settings) != 0) {
			err = errno;
			close(fd);
			fd = -1;
			errno = err;
		}
	}
	err = errno;
	if (fd >= 0) {
		pthread_mutex_lock(&table->lock);
		for (int i = 0; i < MAX_PORTS && p == NULL; i++)
			if (table->port[i].owner == NULL)
				p = &table->port[i];
		if (p != NULL) {
			p->owner = (*env)->NewGlobalRef(env, self);
			p->fd = fd;
			p->tty = tty;
			p->sock = sock;
		}
		pthread_mutex_unlock(&table->lock);
		if (p == NULL) {
			close(fd);
			fail(env, TOO_MANY_PORTS, name, 0);
		}
	} else {
		fail(env, CAN_NOT_OPEN_DEVICE, name, err);
	}
	if (settings != NULL)
		(*env)->ReleaseStringUTFChars(env, jsettings, settings);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return p == NULL;
}

JNIEXPORT jlong JNICALL FN(claim)(JNIEnv *env, jobject self, jlong timeout, jboolean devCls)
{
	Port *p = acquire(env, self);

	if (p == NULL)
		return -1;
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL FN(closePort)(JNIEnv *env, jobject self)
{
	Port *p;

	pthread_mutex_lock(&table->lock);
	p = find(env, self);
	if (p != NULL) {
		pthread_mutex_lock(&p->lock);
		close(p->fd);
		(*env)->DeleteGlobalRef(env, p->owner);
		p->owner = NULL;
		pthread_mutex_unlock(&p->lock);
	}
	pthread_mutex_unlock(&table->lock);
}

JNIEXPORT jint JNICALL FN(readData)(JNIEnv *env, jobject self, jbyteArray buffer, jint numBytes, jlong timeout)
{
	unsigned char data[4096];
	jsize length = (*env)->GetArrayLength(env, buffer);
	Port *p = acquire(env, self);
	int n, err;

	if (p == NULL)
		return 0;
	if (numBytes > length)
		numBytes = length;
	n = read_within(p, data, numBytes < (jint)sizeof data ? numBytes : (jint)sizeof data, (int)timeout);
	err = errno;
	pthread_mutex_unlock(&p->lock);
	if (n < 0) {
		fail(env, COMM_FAILURE, "read", err);
		return 0;
	}
	(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)data);
	return n;
}

JNIEXPORT jint JNICALL FN(writeData)(JNIEnv *env, jobject self, jbyteArray data, jint sizeInBytes, jlong timeout)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes;
	Port *p;
	int n, err;

	if (sizeInBytes > length)
		sizeInBytes = length;
	if (sizeInBytes <= 0)
		return 0;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	p = acquire(env, self);
	n = p != NULL ? write_all(p, (unsigned char *)bytes, sizeInBytes) : 0;
	err = errno;
	if (p != NULL)
		pthread_mutex_unlock(&p->lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (n < 0) {
		fail(env, COMM_FAILURE, "write", err);
		return 0;
	}
	return n;
}

JNIEXPORT jint JNICALL FN(getPrinterStatus)(JNIEnv *env, jobject self, jlong timeout)
{
	int ms = timeout < STATUS_MIN_MS ? STATUS_MIN_MS : (int)timeout;
	Port *p = acquire(env, self);
	int cover, paper;

	if (p == NULL)
		return 0;
	cover = ask(p, 2, ms);
	paper = cover < 0 ? -1 : ask(p, 4, ms);
	pthread_mutex_unlock(&p->lock);
	if (paper < 0) {
		fail(env, COMM_FAILURE, "no answer to the status request", 0);
		return 0;
	}
	if (cover & 0x04)
		return 1;	/* cover open */
	if (paper & 0x60)
		return 2;	/* receipt paper empty */
	if (paper & 0x0C)
		return 16;	/* paper near its end */
	return 0;
}

JNIEXPORT jint JNICALL FN(getCashDrawerStatus)(JNIEnv *env, jobject self, jlong timeout)
{
	int ms = timeout < STATUS_MIN_MS ? STATUS_MIN_MS : (int)timeout;
	Port *p = acquire(env, self);
	int drawer;

	if (p == NULL)
		return 0;
	drawer = ask(p, 1, ms);
	pthread_mutex_unlock(&p->lock);
	if (drawer < 0) {
		fail(env, COMM_FAILURE, "no answer to the drawer status request", 0);
		return 0;
	}
	return (drawer & 0x04) ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(OpenDrawer)(JNIEnv *env, jobject self, jlong pinNo, jlong onMs, jlong offMs)
{
	unsigned char pulse[5] = { 0x1B, 0x70, pinNo == 5 ? 1 : 0,
			onMs / 2 > 255 ? 255 : (unsigned char)(onMs / 2), offMs / 2 > 255 ? 255 : (unsigned char)(offMs / 2) };
	Port *p = acquire(env, self);
	int n, err;

	if (p == NULL)
		return -1;
	n = write_all(p, pulse, sizeof pulse);
	err = errno;
	pthread_mutex_unlock(&p->lock);
	if (n < 0) {
		fail(env, COMM_FAILURE, "drawer pulse", err);
		return -1;
	}
	return 0;
}

JNIEXPORT jboolean JNICALL FN(WaitForCompletePrinting)(JNIEnv *env, jobject self, jlong waitTime)
{
	Port *p = acquire(env, self);
	int answered;

	if (p == NULL)
		return JNI_FALSE;
	if (p->tty)
		tcdrain(p->fd);
	answered = ask(p, 2, (int)waitTime) >= 0;
	pthread_mutex_unlock(&p->lock);
	return answered ? JNI_TRUE : JNI_FALSE;
}
