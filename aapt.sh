#!/bin/sh
# Makes com.privara.client.R and the resource package from src/main/res with Debian's aapt, and unpacks
# the aar libraries' classes (Maven puts no .aar on the classpath).
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes/com/android/tools $T/aar
cd $T/aar && for a in *.aar; do d=${a%.aar}; mkdir -p $d; (cd $d && unzip -o -q ../$a); [ -f $d/classes.jar ] && (cd ../classes && unzip -o -q ../aar/$d/classes.jar -x 'META-INF/*'); done; cd ../..
aapt package -f -m --auto-add-overlay --extra-packages androidx.core -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/core-1.6.0/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.privara.client\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
