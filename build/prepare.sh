#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes.jar on the class path, makes
# R with Debian's aapt from the app's and every AAR's res, compiles the native stand-in and makes
# the stand-in server's self-signed certificate.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/test-config/com/android/tools"

res_args=()
packages=()
while IFS= read -r aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    manifest="$dir/AndroidManifest.xml"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    fi
done < <(find "$target/aar" -name "*.aar" | sort)

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zentalin.singsmule
PROPS

java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libGoToHell.so" "$base/stubs/native/GoToHell.c"

if [ ! -f "$target/stub-server.jks" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -keystore "$target/stub-server.jks" -storepass changeit -keypass changeit -dname CN=stub \
        -ext "SAN=$(awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) print "dns:" $i}' "$base/stubs/hosts" | paste -sd,)" >/dev/null 2>&1
fi
