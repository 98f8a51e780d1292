#include <fcntl.h>
#include <jni.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#include <android/log.h>

#define TAG "serial_port"
#define LOGE(...) __android_log_print(ANDROID_LOG_ERROR, TAG, __VA_ARGS__)

/* The X2's power-control driver node; the host build points it at a file. */
#ifndef POWER_NODE
#define POWER_NODE "/dev/power_ctrl"
#endif

#define SPEED(n) { n, B##n }
static const struct { jint rate; speed_t speed; } speeds[] = {
	SPEED(0), SPEED(50), SPEED(75), SPEED(110), SPEED(134), SPEED(150), SPEED(200), SPEED(300),
	SPEED(600), SPEED(1200), SPEED(1800), SPEED(2400), SPEED(4800), SPEED(9600), SPEED(19200),
	SPEED(38400), SPEED(57600), SPEED(115200), SPEED(230400), SPEED(460800), SPEED(500000),
	SPEED(576000), SPEED(921600), SPEED(1000000), SPEED(1152000), SPEED(1500000), SPEED(2000000),
	SPEED(2500000), SPEED(3000000), SPEED(3500000), SPEED(4000000),
};

static jfieldID descriptorField(JNIEnv *env)
{
	return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

JNIEXPORT jobject JNICALL Java_com_dortarix_serialport_SerialPort_open(JNIEnv *env, jclass cls,
		jstring path, jint baudrate, jint flags)
{
	size_t i = 0;
	while (i < sizeof(speeds) / sizeof(speeds[0]) && speeds[i].rate != baudrate)
		i++;
	if (i == sizeof(speeds) / sizeof(speeds[0])) {
		LOGE("Invalid baudrate %d", baudrate);
		return NULL;
	}

	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | flags);
	if (fd == -1)
		LOGE("Cannot open port %s", name);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd == -1)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		LOGE("tcgetattr() failed");
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speeds[i].speed);
	cfsetospeed(&cfg, speeds[i].speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		LOGE("tcsetattr() failed");
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, descriptor, descriptorField(env), fd);
	return descriptor;
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
	jfieldID mFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
	close((*env)->GetIntField(env, (*env)->GetObjectField(env, thiz, mFd), descriptorField(env)));
}

static void powerIoctl(unsigned long request, int withArg, int arg)
{
	int fd = open(POWER_NODE, O_RDWR);
	if (fd == -1) {
		LOGE("Cannot open %s", POWER_NODE);
		return;
	}
	if ((withArg ? ioctl(fd, request, arg) : ioctl(fd, request)) != 0)
		LOGE("ioctl(0x%lx) on %s failed", request, POWER_NODE);
	close(fd);
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_setPower(JNIEnv *env, jclass cls, jint command)
{
	powerIoctl(command, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_setControl(JNIEnv *env, jclass cls,
		jint control, jint state)
{
	powerIoctl(control, 1, state);
}
