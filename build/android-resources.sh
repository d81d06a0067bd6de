#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1 (less their native libraries): their classes go to
# target/classes, their res/ folders and the app's own go through aapt, which writes R for every
# package and the resource package that Robolectric loads (named in
# target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
aars=$1
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools" "$root/src/main/assets"

res_args=(-S "$root/src/main/res")
packages=com.mibetro.midrive.base:com.mibetro.midrive.viewer:com.ralledor.cardvr
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    stamp=$target/classes/META-INF/aar/$(basename "$dir")
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && rm -rf "$dir/jni"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
        mkdir -p "$(dirname "$stamp")" && touch "$stamp"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages=$packages:$package
    fi
done

aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.mibetro.mijia.app
PROPS
