#!/usr/bin/env bash
# Android resource + AAR step for a plain-Maven build (Debian aapt v1, no SDK, no Gradle).
#
#   android-res.sh res <aarFilesDir> <workDir> <genDir> <apkOut> <manifest> <appResDir> <appPackage> <classesDir> [frameworkApk]
#       explode every .aar, make its res/ digestible for aapt v1, run aapt over app res + all
#       AAR res (one resource table, package 0x7f), write the resource APK and the R.java of
#       every AAR package (not the app's: its checked-in R.java is used), and unzip the AAR
#       classes into <classesDir> so javac/kotlinc/surefire see them.
#   android-res.sh classes <aarFilesDir> <workDir> <classesDir>
#       only explode and unzip classes (test-scope AARs such as androidx.test:monitor).
set -euo pipefail

explode() { # aarFilesDir workDir
  rm -rf "$2"; mkdir -p "$2"
  shopt -s nullglob
  for aar in "$1"/*.aar; do
    d="$2/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  done
}

unzip_classes() { # workDir classesDir
  mkdir -p "$2"
  shopt -s nullglob
  for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    # META-INF/*.kotlin_module comes along: kotlinc needs it for top-level functions
    unzip -q -o "$j" -d "$2"
  done
}

mode=$1; shift
case "$mode" in
classes)
  explode "$1" "$2"; unzip_classes "$2" "$3" ;;
res)
  AARS=$1 WORK=$2 GEN=$3 APK=$4 MANIFEST=$5 APPRES=$6 APPPKG=$7 CLASSES=$8
  FW=${9:-/usr/share/android-framework-res/framework-res.apk}
  explode "$AARS" "$WORK"
  shopt -s nullglob
  values=("$WORK"/*/res/values*/*.xml)
  if ((${#values[@]})); then
    # aapt v1 does not know the aapt2 short form <id name="x"/>
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "${values[@]}"
    # <declare-styleable> members android:X that the API-29 framework-res lacks (android:lStar
    # in androidx.core >= 1.7) make aapt's R generation fail. Turn each into an app attr named
    # android_X: the generated field is still <Styleable>_android_X, which the library code uses.
    aapt dump resources "$FW" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$WORK/.fw-attrs"
    grep -ohE '<attr name="android:[A-Za-z0-9_]+"[[:space:]]*/>' "${values[@]}" | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u > "$WORK/.used-attrs" || true
    for a in $(comm -23 "$WORK/.used-attrs" "$WORK/.fw-attrs"); do
      echo "android-res: android:$a unknown to framework-res, declared as app attr android_$a"
      sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g" "${values[@]}"
    done
  fi
  # aapt v1 aborts with "First type is not attr!" when type id 0x01 holds anything but attr.
  # The app's public.xml pins attr to 0x04 (checked-in R), so no type may fall into 0x01:
  # pin every type that the app's public.xml leaves open to a free id >= 0x02, by declaring
  # one of its resources public in a generated values/public-types.xml.
  APPRES_W="$WORK/.app-res"; rm -rf "$APPRES_W"; cp -r "$APPRES" "$APPRES_W"
  allres=("$APPRES_W" "$WORK"/*/res)
  pinned=$(cat "$APPRES_W"/values*/public*.xml 2>/dev/null | grep -oE '<public[^>]*>' \
           | sed -nE 's/.*type="([a-z]+)".*id="0x7f([0-9a-fA-F]{2}).*/\1 \2/p; s/.*id="0x7f([0-9a-fA-F]{2})[^"]*".*type="([a-z]+)".*/\2 \1/p' | sort -u)
  {
    # file-based resources: res/<type>[-qualifiers]/<name>.<ext>
    find "${allres[@]}" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*/*' \
      | sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)[^/]*$#\1 \3#' 
    for r in "${allres[@]}"; do cat "$r"/values*/*.xml; done | tr '\n' ' ' | grep -oE '<[a-z-]+ [^>]*name="[^"]+"[^>]*>' \
      | sed -nE 's/^<(bool|color|dimen|drawable|fraction|integer|plurals|string|style|attr) [^>]*name="([^"]+)".*/\1 \2/p;
                 s/^<(string-array|integer-array|array) [^>]*name="([^"]+)".*/array \2/p;
                 s/^<item [^>]*name="([^"]+)"[^>]*type="([a-z]+)".*/\2 \1/p;
                 s/^<item [^>]*type="([a-z]+)"[^>]*name="([^"]+)".*/\1 \2/p'
  } | grep -v ':' | LC_ALL=C sort -u | awk '!seen[$1]++' > "$WORK/.types"
  used_ids=$(echo "$pinned" | awk 'NF{print tolower($2)}' | sort -u)
  next=2
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    while read -r t n; do
      grep -q "^$t " <<< "$pinned" && continue
      while grep -qx "$(printf %02x $next)" <<< "$used_ids"; do next=$((next+1)); done
      printf '    <public type="%s" name="%s" id="0x7f%02x0000" />\n' "$t" "$n" "$next"
      used_ids=$(printf '%s\n%02x' "$used_ids" $next)
    done < "$WORK/.types"
    echo '</resources>'
  } > "$APPRES_W/values/public-types.xml"
  S=(-S "$APPRES_W")                      # app first: it wins over the libraries
  for r in "$WORK"/*/res; do S+=(-S "$r"); done
  PK=$(for m in "$WORK"/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1; done \
       | sort -u | { grep -vxF "$APPPKG" || true; } | paste -sd: -)
  rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
  EXTRA=(); [ -n "$PK" ] && EXTRA=(--extra-packages "$PK")
  ASSETS=(); [ -d "$(dirname "$MANIFEST")/assets" ] && ASSETS=(-A "$(dirname "$MANIFEST")/assets")
  CMD=(aapt package -f -m -J "$GEN" --non-constant-id --auto-add-overlay "${EXTRA[@]}"
       -M "$MANIFEST" "${S[@]}" "${ASSETS[@]}" -I "$FW" -F "$APK")
  printf '%q ' "${CMD[@]}" > "$WORK/.aapt-cmd"; echo >> "$WORK/.aapt-cmd"
  "${CMD[@]}"
  # the app's R.java is checked in with fixed ids (public.xml): drop the generated one
  rm -f "$GEN/${APPPKG//.//}/R.java"
  unzip_classes "$WORK" "$CLASSES" ;;
*) echo "usage: see header" >&2; exit 2 ;;
esac
