#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): Maven copies the AARs to target/aars (and the test
# ones to target/test-aars); this puts each one's classes.jar on the class path (unpacked into target/classes or
# target/test-classes) and compiles src/main/res with every AAR's res/ by Debian's aapt, giving R.java for the
# app and each library package, and the binary resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"
unpack() { # aar, destination of its classes
  local name dir; name=$(basename "$1" .aar); dir=$T/aar/$name
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"; }
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; }
  done
  true
}
res=() pkgs=com.ixviza.sanketlife
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  dir=$T/aar/$(basename "$aar" .aar)
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
for aar in "$T"/test-aars/*.aar; do unpack "$aar" "$T/test-classes"; done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$pkgs" -I "$FRAMEWORK" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norlelin.norlelin
PROPS
# One class path for quick javac checks: the jars and the unpacked AAR classes.
echo "$(tr : "\n" < "$T/jars.txt" | grep -v "\.aar$" | paste -sd:):$T/classes" > "$T/classpath.txt"
# The ECG SDK's native library dll1 (src/main/c), found through java.library.path=target/native.
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" src/main/c/*.c -o "$T/native/libdll1.so" -lm
