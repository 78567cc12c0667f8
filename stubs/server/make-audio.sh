#!/bin/sh
# Regenerates the stub server's MP3s and word-timed transcripts from texts/.
# One-off tool; the results are committed. Needs: espeak-ng lame ffmpeg(ffprobe) python3.
# The English text is what is spoken; other languages are spread over the same duration.
set -eu
cd "$(dirname "$0")"
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
for en in texts/*.en.txt; do
  name=$(basename "$en" .en.txt)
  year="19$(printf %s "$name" | cut -c1-2)"
  mkdir -p "data/mp3/$year" "data/transcripts/$year"
  espeak-ng -s 165 -w "$TMP/a.wav" -f "$en"
  lame --quiet -b 32 -m m "$TMP/a.wav" "data/mp3/$year/$name.mp3"
  dur=$(ffprobe -v error -show_entries format=duration -of csv=p=0 "data/mp3/$year/$name.mp3")
  echo "$name: $dur s, $(wc -c < "data/mp3/$year/$name.mp3") bytes"
  python3 - "$name" "$year" "$dur" <<'PY'
import json, sys, glob, re, os
name, year, dur = sys.argv[1], sys.argv[2], float(sys.argv[3])
for path in sorted(glob.glob("texts/%s.*.txt" % glob.escape(name))):
    lang = path[:-4].rsplit(".", 1)[1]
    words = []
    for tok in open(path, encoding="utf-8").read().split():
        m = re.match(r"^(.*?\w)([^\w]*)$", tok)
        if not m:                      # bare punctuation such as a dash
            if words: words[-1][1] += tok + " "
            continue
        words.append([m.group(1), m.group(2) + " "])
    words[-1][1] = words[-1][1].rstrip() or ""
    weight = lambda w: len(w[0]) + 1 + (3 if w[1].strip() in (".", "!", "?") else 1 if w[1].strip() else 0)
    total = sum(weight(w) for w in words)
    lead, t, out = 0.3, 0.3, []
    for w in words:
        slot = weight(w) * (dur - lead - 0.3) / total
        out.append({"w": w[0], "s": round(t, 2), "e": round(t + slot * 0.85, 2), "a": w[1]})
        t += slot
    suffix = "" if lang == "en" else "_" + lang.upper()
    with open("data/transcripts/%s/%s%s.json" % (year, name, suffix), "w", encoding="utf-8") as f:
        f.write("[\n" + ",\n".join(json.dumps(o, ensure_ascii=False) for o in out) + "\n]\n")
meta = json.load(open("data/lectures.json", encoding="utf-8"))
meta[name]["duration_sec"] = round(dur, 3)
with open("data/lectures.json", "w", encoding="utf-8") as f:
    json.dump(meta, f, ensure_ascii=False, indent=2); f.write("\n")
PY
done
