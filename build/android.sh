#!/usr/bin/env bash
# Android part of the Maven build (process-sources), run from the project folder.
# Maven puts no AAR on a class path, so each AAR that maven-dependency-plugin copied into
# target/aar/{main,test} has its classes.jar unpacked into target/classes or target/test-classes.
# Then Debian's aapt compiles src/main/res with every library's res into target/resources.ap_
# (the resource apk that Robolectric loads) and writes the libraries' R classes, which javac
# compiles into target/classes. The app's own R (uno.signal17.game.R) is hand-written.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/r
mkdir -p $t/aar/x $t/r $t/classes $t/test-classes
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $out
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] || continue
    # aapt v1 takes neither the <id name=…/> shorthand nor android:lStar (API 31).
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  done
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
