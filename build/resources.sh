#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, and links
# the app's and the libraries' resources with Debian's aapt (v1) into target/resources.ap_ and the
# R classes under target/generated-sources/r. Finally it tells Robolectric where both are.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
rm -rf "$t/aar/x" "$t/res-extra" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" \
         "$t/res-extra/pub/values" "$t/res-extra/ids/values"

res_dirs=()
packages=()
for scope in main test; do
    dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
        x=$t/aar/x/$name
        unzip -q -o "$aar" -d "$x"
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        [ $scope = test ] && continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            res_dirs+=("-S" "$x/res")
            case $pkg in androidx.recyclerview|androidx.cardview) ;; *) packages+=("$pkg") ;; esac
        fi
    done
done

# aapt v1 does not know some newer syntax of the libraries' resources.
find "$t/aar/x" -path '*/res/*' -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -prune -exec rm -rf {} +
find "$t/aar/x" -path '*/res/values*' -name '*.xml' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
    s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;
    s/<dimen name="([^"]*)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
' {} +

# Every id that the libraries refer to, declared once at the lowest priority.
{
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$t/aar/x" --include='*.xml' | sed 's/.*\///' | sort -u |
        sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > "$t/res-extra/ids/values/ids.xml"

# The first commit's R classes of recyclerview and cardview hold fixed ids: pin them.
{
    echo '<resources>'
    for r in src/main/java/androidx/recyclerview/R.java src/main/java/androidx/cardview/R.java; do
        awk '/class (color|dimen|id|style) /{type=$5} /class (attr|styleable) /{type=""}
             type && /public static final int/ {gsub(";","",$7); name=$5; if (type=="style") gsub("_",".",name);
             printf "    <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, $7}' "$r"
    done
    echo '</resources>'
} > "$t/res-extra/pub/values/public.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res -S "$t/res-extra/pub" "${res_dirs[@]}" -S "$t/res-extra/ids" \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.t2.mobile.usage
EOF
