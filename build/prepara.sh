#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that it copied to target/aar, put the classes
# of each on the class path (androidx.test's monitor on the tests' only) and make R with aapt from
# the app's res/ and each AAR's, with one set of ids. Robolectric reads target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
res=()
pacotes=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    destino=target/classes
    case "$(basename "$dir")" in monitor-*) destino=target/test-classes ;; esac
    mkdir -p "$destino"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$destino"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is src/main/java/androidx/cardview/R.java
        [ "$pacote" != androidx.cardview ] && pacotes+=("$pacote")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/app.ap_ --extra-packages "$(IFS=:; echo "${pacotes[*]}")"
