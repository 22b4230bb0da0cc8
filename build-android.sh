#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: fetches Capacitor's Android library from npm,
# puts the AARs' classes on the class path and links every resource into the apk that Robolectric
# loads, with Debian's aapt2. pom.xml runs it after copying the AARs to target/aars.
set -euo pipefail
T=target
CAP=$T/npm/node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm install --prefix $T/npm --no-audit --no-fund "@capacitor/android@$1"
rm -rf $T/aar $T/flat $T/r && mkdir -p $T/aar $T/flat $T/classes $T/r $T/lstar/res/values
pkgs=com.getcapacitor.android
res=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar) && d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o $T/flat/$n.zip && res+=(-R $T/flat/$n.zip); fi
done
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# framework-res.apk is API 29; androidx.core refers to android:attr/lStar of API 31.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
aapt2 compile --dir $T/lstar/res -o $T/flat/lstar.zip
aapt2 link -x -o $T/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/flat/lstar.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
  --manifest src/main/AndroidManifest.xml --warn-manifest-validation --auto-add-overlay "${res[@]}" -R $T/flat/capacitor.zip -R $T/flat/app.zip \
  -A $CAP/assets -A src/main/assets --java $T/r --extra-packages "$pkgs"
# The app's own R.java is committed (src/main/java) and stays the one compiled.
rm $T/r/com/welnebex/protocol/R.java
