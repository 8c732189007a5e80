#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for here: unpacks every AAR that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path (androidx.test's AARs on the
# test class path only), and runs Debian's aapt over the app's and the libraries' resources to write
# R.java for the app and each library package, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); d="$T/aars/$name/"
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  out="$T/classes"; case "$name" in monitor-*|espresso-*) out="$T/test-classes";; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$out"
  done
  [ "$out" = "$T/test-classes" ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  case "$name" in support-compat-*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res");; esac
done
extra=$(printf '%s\n' "${packages[@]}" com.parse | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/app.ap_"
