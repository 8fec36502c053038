#!/bin/bash
# Builds the native stand-ins (stubs/native/<lib>/*.c) with gcc for the machine's architecture.
# usage: stubs/native/build.sh OUTDIR
#   OUTDIR/com/brilaro/wdg/native/{libmisc-jni.so,libskia.so,wdg.so}: loaded by com.brilaro.wdg.internal.Native
#     from the class path (desktop branch);
#   the same folder also holds lib{android_graphics,openmax,cwassistant,backtrace,backtrace-lib}.so, which the code
#     loads with System.loadLibrary: put the folder on -Djava.library.path to use them.
set -euo pipefail
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
INC="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
DST="$OUT/com/brilaro/wdg/native"
mkdir -p "$DST"
cc() { # cc NAME SOURCES...
  local name=$1; shift
  gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -Wno-misleading-indentation $INC -o "$DST/$name" "$@" -lm -lpthread
}
cc libmisc-jni.so "$SRC"/misc-jni/*.c
cc libskia.so "$SRC"/skia/*.c
cc wdg.so "$SRC"/wdg/*.c
cc libandroid_graphics.so "$SRC"/android_graphics/*.c
cc libopenmax.so "$SRC"/openmax/*.c
cc libcwassistant.so "$SRC"/cwassistant/*.c
cc libbacktrace.so "$SRC"/backtrace/*.c
# backtrace-lib holds no JNI methods of its own (the tracer is in backtrace)
echo 'void backtrace_lib_stand_in(void) {}' | gcc -shared -fPIC -x c -o "$DST/libbacktrace-lib.so" -
echo "native stand-ins built into $DST"
