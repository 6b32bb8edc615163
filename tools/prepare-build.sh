#!/usr/bin/env bash
# Runs at generate-sources (see pom.xml): makes R.java and the resource package with Debian's aapt,
# unpacks the classes of the AAR dependencies onto the class path, and tells Robolectric where the
# resource package, manifest and assets are.
# Arguments: local Maven repository, framework-res.apk, then "main:" or "test:" AAR paths (group/artifact/version).
set -euo pipefail
repo=$1 framework=$2; shift 2
mkdir -p src/main/assets target/generated-sources/r target/classes target/test-classes target/generated-test-resources/com/android/tools
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets -I "$framework" -F target/resources.ap_
for spec in "$@"; do
  dest=target/classes; [ "${spec%%:*}" = test ] && dest=target/test-classes
  IFS=/ read -r group artifact version <<< "${spec#*:}"
  aar="$repo/${group//.//}/$artifact/$version/$artifact-$version.aar"
  unzip -p "$aar" classes.jar > "target/$artifact.jar"
  unzip -o -q "target/$artifact.jar" -d "$dest" -x 'META-INF/*'
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=org.jm01.euicc\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > target/generated-test-resources/com/android/tools/test_config.properties
