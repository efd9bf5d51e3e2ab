#!/usr/bin/env bash
# Builds the project's native library "Scanner" (src/main/cpp) against Debian's OpenCV and links
# Debian's OpenCV JNI library under the name that System.loadLibrary("opencv_java3") looks for.
# usage: native-build.sh BASEDIR NATIVEDIR OPENCV_JNI_LIBRARY
set -euo pipefail
basedir=$1 native=$2 opencv_jni=$3
mkdir -p "$native"
ln -sf "$opencv_jni" "$native/libopencv_java3.so"
shopt -s nullglob
sources=("$basedir"/src/main/cpp/*.cpp)
[ ${#sources[@]} -gt 0 ] || exit 0
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -std=c++17 -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    $(pkg-config --cflags opencv4) "${sources[@]}" -o "$native/libScanner.so" \
    -Wl,--as-needed $(pkg-config --libs opencv4)
