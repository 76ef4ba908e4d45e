#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AAR dependencies that Maven copied to target/aars
# and target/test-aars, puts their classes on the main and test class paths, and compiles the
# app's resources with theirs through aapt: R for the app and for each AAR package, and the
# resource apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x"; mkdir -p "$t/aar-x/main" "$t/aar-x/test"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # unpack AAR_FILE KIND CLASSES_DIR
    local d="$t/aar-x/$2/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
}
for a in "$t"/aars/*/*.aar; do unpack "$a" main "$t/classes"; done
for a in "$t"/test-aars/*/*.aar; do unpack "$a" test "$t/test-classes"; done

res=()
packages=
for d in "$t"/aar-x/main/*; do
    if [ -d "$d/res" ]; then
        # aapt 1 does not know the <id name="..."/> shorthand
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J "$t/generated-sources/r" --extra-packages "$packages" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixranix.frames.flowers1
PROPS
