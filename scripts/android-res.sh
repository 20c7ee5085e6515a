#!/usr/bin/env bash
# Puts the unpacked aars' classes on the class paths and makes R and the resource table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for file in $(find "$target/aars" -name '*.aar' | sort); do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    manifest=$aar/AndroidManifest.xml
    if [[ $aar == */androidx/test/* ]]; then out=test-classes; else out=classes; fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/$out"
    if [ -d "$aar/res" ] && [ "$out" = classes ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.apps.tsengine
PROPS
