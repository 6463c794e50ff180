#!/usr/bin/env bash
# What Maven cannot do for an Android app: put the AARs' classes on the class path, package the
# resources with aapt v1 into target/app.ap_ for Robolectric, generate the libraries' R classes
# and the AIDL interfaces, and compile the scanner device's stand-in to its own folder.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r $t/generated-sources/aidl $t/scanner-classes
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/test-classes/com/android/tools

res=() packages=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] || continue
    # aapt v1 knows no <id name="x"/> nor the framework's android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|android:lStar|android_lStar|g' {} +
    res+=(-S "$d/res")
done

aapt package -m -f --auto-add-overlay --ignore-assets '!<dir>*-v31' \
    -S src/main/res "${res[@]}" -M src/main/AndroidManifest.xml -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/app.ap_
# The committed R.java is the app's R class.
rm -rf $t/generated-sources/r/com/telvovik

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

aidl --lang=java -I src/main/aidl -o $t/generated-sources/aidl src/main/aidl/com/ubx/usdkplus/*.aidl

javac -d $t/scanner-classes $(find stubs/scanner -name '*.java')
