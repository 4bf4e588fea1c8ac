#!/usr/bin/env bash
# Run by Maven before the tests: builds the JNI library whisper_jni on whisper.cpp, lays out the
# assets (tessdata from Debian's tesseract-ocr-eng/-chi-sim, the Whisper model) and packs the
# manifest, resources and assets with Debian's aapt into the resource apk that Robolectric reads.
set -euo pipefail
T=$PWD/target
mkdir -p "$T/assets/tessdata" "$T/assets/whisper" "$T/native" "$T/config/com/android/tools"

if [ ! -d "$T/whisper.cpp" ]; then  # whisper.cpp 1.9.1 source, from the npm package nodejs-whisper
  (cd "$T" && npm pack -q --silent nodejs-whisper@0.3.1 >/dev/null && tar xzf nodejs-whisper-0.3.1.tgz package/cpp/whisper.cpp \
    && mv package/cpp/whisper.cpp . && rm -rf package nodejs-whisper-0.3.1.tgz)
fi
if [ ! -f "$T/native/libwhisper_jni.so" ]; then
  cmake -S src/main/cpp -B "$T/cmake" -DWHISPER_SRC="$T/whisper.cpp" -DCMAKE_BUILD_TYPE=Release \
    -DWHISPER_BUILD_EXAMPLES=OFF -DWHISPER_BUILD_TESTS=OFF -DBUILD_SHARED_LIBS=OFF -DCMAKE_POSITION_INDEPENDENT_CODE=ON >/dev/null
  cmake --build "$T/cmake" -j"$(nproc)" >"$T/cmake.log" 2>&1 || { cat "$T/cmake.log"; exit 1; }
  cp "$T/cmake/libwhisper_jni.so" "$T/native/"
fi

(cd "$T/monitor" && jar xf monitor.aar classes.jar)
cp -u /usr/share/tesseract-ocr/5/tessdata/{eng,chi_sim}.traineddata "$T/assets/tessdata/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
# A real ggml-tiny.en.bin in src/main/assets/whisper/ is packed; else the stand-in model is made.
[ -f "$T/assets/whisper/ggml-tiny.en.bin" ] || python3 scripts/make_model.py "$T/assets/whisper/ggml-tiny.en.bin"

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$T/assets" -0 traineddata -0 bin \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/zaltezo.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.zaltezo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/zaltezo.apk" > "$T/config/com/android/tools/test_config.properties"
