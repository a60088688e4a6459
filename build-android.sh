#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each aar's classes on the class path, makes R with aapt
# from src/main/res and every aar's res, and writes Robolectric's test_config.properties.
set -euo pipefail
framework_apk=$1
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=()
packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    [ -e "$t/aar/$name.aar" ] && [ "$aar" != "$t/aar/$name.aar" ] && continue
    [[ $aar == "$t/aar-test/"* ]] && dest=$t/test-classes
    x=$t/aar-x/$name
    unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
    for jar in "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res_args+=(-S "$x/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'branerel.com.app.fifa' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_apk" \
    -S src/main/res "${res_args[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=branerel.com.app.fifa
EOF
