#!/usr/bin/env bash
# Runs before compile (from pom.xml): puts the androidx AARs' classes on the class paths, makes
# their R classes and the app's resource apk with aapt, and copies this machine's OpenCV native
# as target/native/libopencv_java4.so. Argument: the org.openpnp:opencv jar.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/aapt
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/aapt $t/native
res=() packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = $t/classes ] && [ -d "$dir/res" ]; then
        # aapt of API 29 knows neither the <id> element nor android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.core | paste -sd:)
aapt package -f -m -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --custom-package androidx.core --extra-packages "$extra" -F $t/resources.ap_
case $(uname -m) in aarch64 | arm64) arch=linux/ARMv8 ;; *) arch=linux/x86_64 ;; esac
unzip -po "$1" "nu/pattern/opencv/$arch/libopencv_java490.so" > $t/native/libopencv_java4.so
