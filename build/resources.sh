#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (it puts none on a class path) and runs Debian's aapt:
# R.java for the app and every library package, and target/app-resources.apk, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar/unpacked"

unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/unpacked/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr in a declare-styleable.
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec perl -pi -e \
        's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
    fi
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

res=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar; do
  d="$t/aar/unpacked/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages+=("$p")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" "${assets[@]}" -J "$t/generated-sources/r" -F "$t/app-resources.apk"
