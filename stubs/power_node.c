/*
 * Stand-in for the Nautiz X2's power-control driver (a device, not rebuilt here). Linked only
 * into the host build with -Wl,--wrap=ioctl: each ioctl that SerialPort.c makes on the node
 * appends its request and argument to the node, which the host build points at a plain file.
 */
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

int __wrap_ioctl(int fd, unsigned long request, ...)
{
	va_list ap;
	va_start(ap, request);
	int arg = va_arg(ap, int);
	va_end(ap);
	lseek(fd, 0, SEEK_END);
	return dprintf(fd, "%#lx %d\n", request, arg) > 0 ? 0 : -1;
}
