#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on every class path (target/classes; the test-only ones in aars/test/classes)
# and has aapt make sdk.R and each library's R class from src/main/res and the AARs' resources.
set -euo pipefail
target=$1
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/classes"

unpack() { # aar, folder its classes go to
    local dir=${1%.aar}
    rm -rf "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

packages=()
resources=()
for aar in "$aars"/*.aar; do
    unpack "$aar" "$target/classes"
    dir=${aar%.aar}
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        resources+=(-S "$dir/res")
    fi
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$aars/test/classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res -A src/main/assets "${resources[@]}" \
    --custom-package sdk --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
