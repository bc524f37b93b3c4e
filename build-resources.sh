#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Takes the classes and resources out of the AARs that
# Maven copied to target/aar, and compiles the app's, Capacitor's and the AARs' resources with aapt
# into target/resources.ap_ and the R classes of the libraries. The app's own R.java stays as it
# is: res/values/public.xml pins its ids.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/target"
res=(-S ../src/main/res -S "$capacitor/res")
packages=()
mkdir -p classes test-classes generated-sources/r aar/unpacked
for aar in aar/main/*.aar aar/test/*.aar; do
  dir=aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=classes
  [[ $aar == aar/test/* ]] && classes=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id">.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
  -I framework -m -J generated-sources/r -F resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
