#!/usr/bin/env bash
# Debian packages the build and the tests need: aapt and the framework resources it links
# against, tesseract-ocr for the OCR stand-in, a font for the test images, unzip for the AARs.
set -euo pipefail
packages=(aapt android-framework-res tesseract-ocr tesseract-ocr-eng fonts-dejavu-core unzip)
missing=()
for p in "${packages[@]}"; do
    dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
