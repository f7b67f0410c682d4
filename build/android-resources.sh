#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path, so each AAR's
# classes go into target/classes (test AARs into target/test-classes), and Debian's aapt links the
# app's resources with every AAR's into target/resources.ap_, writing the libraries' R classes.
# The app's own R.java is committed; res/values/public.xml pins its ids.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars-$scope"/*.aar; do
        dir=$work/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 reads neither <id name=…/> nor the API 31+ folders (they use colours that
            # Debian's API 29 framework-res lacks).
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
# core's android:lStar is API 31; its own lStar attribute stands in for it (see below).
core_dir=$(dirname "$(grep -l 'package="androidx.core"' "$work"/*/AndroidManifest.xml)")
sed -i '/<attr name="android:lStar"\/>/d' "$core_dir/res/values/values.xml"
# The manifest aapt reads leaves out what API 29 lacks; Robolectric reads the full one.
mkdir -p "$target/aapt"
sed -e 's/ *android:dataExtractionRules="[^"]*"//' -e 's/phoneCall|microphone/phoneCall/' \
    "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
rm "$target/generated-sources/r/com/garretec/sip/R.java"
core_r=$target/generated-sources/r/androidx/core/R.java
index=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r")
sed -i "s/\(public static final int ColorStateListItem_lStar *= *$index;\)/\1\n        public static final int ColorStateListItem_android_lStar = $index;/" "$core_r"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garretec.sip
PROPS
