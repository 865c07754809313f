#!/usr/bin/env bash
# Stand-in for a CPS card: writes into the folder it is given a SoftHSM token (Debian's softhsm2,
# a real PKCS#11 module) holding what a CPS card holds: the user PIN 1234, the holder's data
# objects labelled as CpsObjectNames in the BER layout ASN1Decoder reads, and two RSA key pairs
# (CPS_PRIV_AUT, CPS_PRIV_SIG) with their public keys and X.509 certificates.
# Usage: make-card.sh DIR   then run with SOFTHSM2_CONF=DIR/softhsm2.conf and the module
# /usr/lib/softhsm/libsofthsm2.so (the same, with its architecture folder, on some systems).
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
module=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
pin=1234
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

softhsm2-util --init-token --free --label "CPS" --pin "$pin" --so-pin 12345678 > /dev/null

write() {
    pkcs11-tool --module "$module" --login --pin "$pin" --write-object "$1" --type "$2" --label "$3" "${@:4}" > "$work/log" 2>&1 \
        || { cat "$work/log" >&2; exit 1; }
}

# A tagged constructed object holding tagged octet strings, each given as "tag:hex"
ber() {
    local name=$1; shift
    { echo "asn1 = EXPLICIT:0,SEQUENCE:fields"; echo "[fields]"
      for field in "$@"; do echo "f${field%%:*} = EXPLICIT:${field%%:*},FORMAT:HEX,OCTETSTRING:${field#*:}"; done
    } > "$work/$name.cnf"
    openssl asn1parse -genconf "$work/$name.cnf" -out "$work/$name.der" > /dev/null
    write "$work/$name.der" data "$name"
}
hex() { printf '%s' "$1" | od -An -tx1 | tr -d ' \n'; }

ber CPS_ID_CARD 0:80250000 1:0102030405 2:00 3:20240101 4:20290101
ber CPS_NAME_PS 0:1f 1:"$(hex MARTIN)" 2:"$(hex DURAND)" 3:"$(hex JEAN)ff$(hex PAUL)" 4:"$(hex JEAN)"
ber CPS_LANG_PS 0:"$(hex FREN)"
ber CPS_INFO_PS 0:00 1:"$(hex 810001234567)" 2:0a 3:00 4:"$(hex 'DR MARTIN')" 5:"$(hex SM26)"
ber CPS_ACTIVITY_01_PS 0:00 1:01 3:01 4:"$(hex 'CABINET DU PARC')" 5:"$(hex 0B0123456)" 6:"$(hex 86.21Z)"
ber CPS_ACTIVITY_02_PS 0:01 1:02 3:02 4:"$(hex 'CLINIQUE DES LILAS')" 5:"$(hex 0B0654321)" 6:"$(hex 86.10Z)"

# Billing situations: a tagged constructed object holding one tagged sequence each
{ echo "asn1 = EXPLICIT:0,SEQUENCE:situations"; echo "[situations]"
  for n in 1 2; do echo "s$n = EXPLICIT:$n,SEQUENCE:situation$n"; done
  for n in 1 2; do
      echo "[situation$n]"
      echo "l = EXPLICIT:0,FORMAT:HEX,OCTETSTRING:0$n"
      echo "f = EXPLICIT:1,FORMAT:HEX,OCTETSTRING:1234567$n"
      echo "c = EXPLICIT:2,FORMAT:HEX,OCTETSTRING:0$n"
      echo "a = EXPLICIT:3,FORMAT:HEX,OCTETSTRING:00"
      echo "s = EXPLICIT:4,FORMAT:HEX,OCTETSTRING:01"
  done
} > "$work/CPS_SIT_FACT.cnf"
openssl asn1parse -genconf "$work/CPS_SIT_FACT.cnf" -out "$work/CPS_SIT_FACT.der" > /dev/null
write "$work/CPS_SIT_FACT.der" data CPS_SIT_FACT

id=1
for usage in AUT:Authentification SIG:Signature; do
    short=${usage%%:*} label=${usage#*:}
    openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/$short.pem" -out "$work/$short.crt" -days 3650 \
        -subj "/C=FR/O=CABINET DU PARC/CN=810001234567 MARTIN JEAN - $label" 2> /dev/null
    openssl pkey -in "$work/$short.pem" -outform DER -out "$work/$short.key.der"
    openssl pkey -in "$work/$short.pem" -pubout -outform DER -out "$work/$short.pub.der"
    openssl x509 -in "$work/$short.crt" -outform DER -out "$work/$short.crt.der"
    write "$work/$short.key.der" privkey "CPS_PRIV_$short" --id "0$id" --usage-sign
    write "$work/$short.pub.der" pubkey "CPS $label" --id "0$id"
    write "$work/$short.crt.der" cert "CPS $label" --id "0$id"
    id=$((id + 1))
done
echo "CPS card stand-in written in $dir (module $module, PIN $pin)"
