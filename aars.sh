#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: each compile-scope
# classes.jar goes into target/classes, each test-scope one into target/test-classes; then aapt
# makes R for the app and for every AAR that has resources, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
packages=()
for aar in aars/*/*.aar; do
	scope=$(basename "$(dirname "$aar")")
	dir=aar-unpacked/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && jar xf "../../$aar")
	case $scope in
		test) out=test-classes ;;
		*) out=classes ;;
	esac
	mkdir -p "$out"
	for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$classes" ] && (cd "$out" && jar xf "../$classes")
	done
	rm -rf "$out/META-INF"
	if [ "$scope" != test ] && [ -s "$dir/R.txt" ]; then
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
	-J generated-sources/r -F resources.ap_
