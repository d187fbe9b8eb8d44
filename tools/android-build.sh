#!/usr/bin/env bash
# Does the Android build's part that Maven can't: unpacks the AARs (their classes go to target/classes,
# their res/ to aapt), makes R.java and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$t/classes"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
    # androidx's resources clash with the support library's under the old aapt; the app reads only the latter
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $(basename "$d") != androidx.* ]]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/app-resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app-resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.taltefen.app
PROPS

# The APK that the stand-in server offers as the app's update: this app's package, signed with a key made here,
# whose certificate the host gives the installed app too.
[ -f "$t/debug.keystore" ] || keytool -genkeypair -noprompt -keystore "$t/debug.keystore" -storepass android \
    -keypass android -alias app -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Taltefen Debug" 2>/dev/null
jarsigner -keystore "$t/debug.keystore" -storepass android -signedjar "$t/app-signed.apk" "$t/app-resources.apk" app >/dev/null
