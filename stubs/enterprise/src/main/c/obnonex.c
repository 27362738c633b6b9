/*
 * Stand-in for the virtual container's native agent library (libobnonex.so): the ENTERPRISE
 * command line must name it (-agentlib:obnonex). The real library belongs to the container, a whole
 * host program that is not part of this project; this one only loads.
 */
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return JNI_OK;
}
