#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R for the app and for every AAR with resources with Debian's aapt, and tells Robolectric
# where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
# the crop stand-in's resources live in the app's res, as a library's would after merging
pkgs=com.theartofdev.edmodo.cropper
res=()
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
for file in $t/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qqo "$aar/classes.jar" -d $t/classes
    fi
    if [ -d "$aar/res" ]; then
        # Debian's aapt (Android 10) takes no <id name=".."/> and has no android:lStar
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
        res+=(-S "$aar/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.xllusion.app.photoresizer
EOF
