#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar.
# Unpacks them, puts their classes in target/classes and builds with Debian's aapt the resource apk
# that Robolectric loads, with R for Capacitor and the library packages in target/gen.
# Usage: bash build-resources.sh ANDROID_ALL_JAR
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/gen target/assets target/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  unzip -qo $aar/classes.jar -d target/classes
  [ -s $aar/R.txt ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
  # androidx.viewpager.R is given in src/main/java
  [ "$package" = androidx.viewpager ] || packages+=:$package
  [ -d $aar/res ] || continue
  # aapt v1 rejects <id name="…"/>; <item type="id" …/> is the same resource
  find $aar/res -path '*/values*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S $aar/res)
done
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -I "$1" \
  -F target/resources.apk -m -J target/gen --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=com.lorreria.app
END
