#!/usr/bin/env bash
# Puts each AAR's classes on the class path and builds the resource table with Debian's aapt.
# Arguments: Capacitor Android's src/main folder, the android-all jar.
set -euo pipefail
cap=$1 all=$2 t=target
res=() packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id">, not aapt2's <id>.
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

# framework-res.apk is API 29: a package "android" declares the newer attributes with their ids.
mkdir -p $t/android/res/values
echo '<manifest package="android"/>' > $t/android/AndroidManifest.xml
{
  echo '<resources>'
  javap -constants -cp "$all" 'android.R$attr' | awk -F'[ =;]+' '/ = [0-9]+;/ && $(NF-1) > 16844294 {
    printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $(NF-2), $(NF-2), $(NF-1) }'
  echo '</resources>'
} > $t/android/res/values/attrs.xml
aapt package -f -x -M $t/android/AndroidManifest.xml -S $t/android/res -F $t/android.apk

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -I $t/android.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -F $t/resources.ap_ -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> >(grep -v "^ResourceType W" >&2)
