#!/bin/sh
# Packs the stand-in app template (AndroidManifest.xml and res/ beside this script) into
# OUT/template/engine.aab with Debian's aapt2 and android-framework-res, and links Debian's aapt2
# as OUT/tools/linux/aapt2, the layout BuildEngine and ApkInfo expect in the program's folder.
# Usage: sh stubs/template/build.sh OUT   (Maven runs it with OUT = target)
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/template" "$1/tools/linux"
out=$(cd "$1" && pwd)
work="$out/template-build"
rm -rf "$work"
mkdir -p "$work/base/manifest"
aapt2 compile --dir "$here/res" -o "$work/res.zip"
aapt2 link --proto-format -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$here/AndroidManifest.xml" -o "$work/linked.zip" "$work/res.zip"
cd "$work/base"
jar xf ../linked.zip
mv AndroidManifest.xml manifest/
cd "$work"
rm -f "$out/template/engine.aab"
jar cfM "$out/template/engine.aab" base
ln -sf "$(command -v aapt2)" "$out/tools/linux/aapt2"
