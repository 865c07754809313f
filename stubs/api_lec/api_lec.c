/*
 * Stand-in for the card readers' library (api_lec), which comes with the reader hardware and
 * can't be had. It exports the Lec_* calls as IApiLec maps them and computes each answer from
 * files in the module folder the caller gives:
 *   api_lec.ini        version=..., then one line per reader: lecteur=NAME;TYPE (1 Vitale, 2 CPS)
 *   tablebin.hab, tablebin.lec   present, as the real library needs them
 *   vitale.xml         the inserted Vitale card (absent: no card, the insertion times out)
 *   cps.ini            the inserted CPS card: civilite, nom, etat, finValidite, type, categorie,
 *                      pin, essais (wrong PIN entries already made)
 *   dictionnaire.txt   labels, one per line: TABLE;CODE;LABEL
 * Return codes are those of CodeErreur.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OK 0
#define ERR_TIMEOUT 1
#define ERR_CARTE_ABSENTE 2
#define ERR_PINCODE_INACTIF 6
#define ERR_SESSION_INCONNUE 7
#define ERR_SESSION_OUVERTE 8
#define ERR_INIT_FICHIER 9
#define ERR_LOGICIEL 98

#define CPS_CODE_INACTIF 0x01

typedef struct {
    char nom[64];
    int type;
} InfosLecteur;

static char module_path[4096];
static int session_cps = 0;
static int session_vitale = 0;
static int codes_faux = -1;
static int code_donne = 0;

/* The whole file of the module folder, NUL terminated, or NULL; to be freed. */
static char *read_file(const char *module, const char *name) {
    char path[4352];
    snprintf(path, sizeof path, "%s%s", module, name);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    char *content = calloc(size + 1, 1);
    if (fread(content, 1, size, f) != (size_t) size) size = 0;
    content[size] = 0;
    fclose(f);
    return content;
}

/* The value of the first line KEY=VALUE after from, copied into value (size bytes); 0 if none. */
static const char *ini_value(const char *from, const char *key, char *value, size_t size) {
    size_t len = strlen(key);
    for (const char *line = from; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        if (strncmp(line, key, len) == 0 && line[len] == '=') {
            size_t n = strcspn(line + len + 1, "\r\n");
            if (n >= size) n = size - 1;
            memcpy(value, line + len + 1, n);
            value[n] = 0;
            return line + len + 1;
        }
    }
    return NULL;
}

/* Copies src into a buffer of exactly size bytes, with a NUL only where there is room. */
static void put(char *dst, size_t size, const char *src) {
    size_t n = strlen(src);
    memcpy(dst, src, n < size ? n : size);
    if (n < size) dst[n] = 0;
}

/* The readers of api_lec.ini; fills up to max of them into list when it isn't NULL. */
static int readers(const char *module, InfosLecteur *list, int max) {
    char *ini = read_file(module, "api_lec.ini");
    char value[128];
    int count = 0;
    for (const char *at = ini; (at = ini_value(at, "lecteur", value, sizeof value)) != NULL; count++) {
        if (list && count < max) {
            char *type = strchr(value, ';');
            if (type) *type++ = 0;
            memset(&list[count], 0, sizeof list[count]);
            put(list[count].nom, sizeof list[count].nom - 1, value);
            list[count].type = type ? atoi(type) : 0;
        }
    }
    free(ini);
    return count;
}

static int vitale_session(int session) {
    return session != 0 && (session == session_vitale || session == session_cps);
}

short Lec_ListeLecteurs(const char *module, InfosLecteur *list, int *nb, int *compl) {
    int count = readers(module, list, list ? *nb : 0);
    if (!list) *nb = count;
    *compl = 0;
    return OK;
}

int Lec_InitLecteurs(const char *module, const char *vitale, const char *cps, int *err) {
    InfosLecteur list[16];
    int count = readers(module, list, 16), found = 0;
    for (int i = 0; i < count && i < 16; i++) {
        found |= (strcmp(list[i].nom, vitale) == 0 ? 1 : 0) | (strcmp(list[i].nom, cps) == 0 ? 2 : 0);
    }
    *err = 0;
    return found == 3 ? OK : ERR_CARTE_ABSENTE;
}

int Lec_InformationsAPI(const char *module, int *length, char *out, int *err) {
    char *ini = read_file(module, "api_lec.ini");
    char version[32];
    if (!ini || !ini_value(ini, "version", version, sizeof version)) {
        free(ini);
        return ERR_INIT_FICHIER;
    }
    free(ini);
    *length = snprintf(out, *length, "<informationsAPI><apiLecVitale><version>%s</version></apiLecVitale></informationsAPI>", version);
    return OK;
}

int Lec_Dictionnaire(const char *module, int table, const char *code, const char *periode, char *label, int *size, int *err) {
    char *dictionary = read_file(module, "dictionnaire.txt");
    char prefix[160];
    snprintf(prefix, sizeof prefix, "%d;%s;", table, code);
    int result = ERR_LOGICIEL;
    for (char *line = dictionary; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        if (strncmp(line, prefix, strlen(prefix)) == 0) {
            int n = (int) strcspn(line + strlen(prefix), "\r\n");
            snprintf(label, *size, "%.*s%s%s", n, line + strlen(prefix), *periode ? " " : "", periode);
            result = OK;
            break;
        }
    }
    free(dictionary);
    return result;
}

int Lec_OuvertureSessionCPS(const char *module, const char *appli, int *session, int *err) {
    snprintf(module_path, sizeof module_path, "%s", module);
    session_cps = 1;
    code_donne = 0;
    *session = session_cps;
    return OK;
}

/* With a single reader for both cards, the Vitale session can't open beside the CPS one. */
int Lec_OuvertureSessionVitale(const char *module, const char *appli, int *session, int *err) {
    snprintf(module_path, sizeof module_path, "%s", module);
    if (session_cps != 0 && readers(module, NULL, 0) == 1) return ERR_SESSION_OUVERTE;
    session_vitale = 2;
    *session = session_vitale;
    return OK;
}

int Lec_FermetureSessionCPS(int session, int *err) {
    if (session != session_cps || session == 0) return ERR_SESSION_INCONNUE;
    session_cps = code_donne = 0;
    return OK;
}

int Lec_FermetureSessionVitale(int session, int *err) {
    if (session == session_vitale && session != 0) session_vitale = 0;
    return OK;
}

int Lec_IntroductionMstCPS(int session, int wait, char *civilite, char *nom, int *etat, int *err) {
    if (session == 0 || session != session_cps) return ERR_SESSION_INCONNUE;
    char *card = read_file(module_path, "cps.ini");
    if (!card) return ERR_TIMEOUT;
    char value[64];
    put(civilite, 2, ini_value(card, "civilite", value, sizeof value) ? value : "");
    put(nom, 27, ini_value(card, "nom", value, sizeof value) ? value : "");
    *etat = ini_value(card, "etat", value, sizeof value) ? atoi(value) : 0;
    if (code_donne) *etat &= ~CPS_CODE_INACTIF;
    if (codes_faux < 0) codes_faux = ini_value(card, "essais", value, sizeof value) ? atoi(value) : 0;
    free(card);
    return OK;
}

/* A wrong PIN, when the card asks for one, gives ERR_PINCODE_INACTIF with the count of wrong entries;
 * an accepted one stays given until the CPS session is closed or opened again. */
int Lec_ControleCPS(int session, const char *pin, char *finValidite, char *identAppli, char *typeCarte, char *codesFaux, char *categorie, int *err) {
    if (session == 0 || session != session_cps) return ERR_SESSION_INCONNUE;
    char *card = read_file(module_path, "cps.ini");
    if (!card) return ERR_CARTE_ABSENTE;
    char value[64];
    int result = OK;
    if (!code_donne && ini_value(card, "etat", value, sizeof value) && (atoi(value) & CPS_CODE_INACTIF)
            && !(ini_value(card, "pin", value, sizeof value) && strcmp(value, pin) == 0)) {
        codes_faux++;
        result = ERR_PINCODE_INACTIF;
    } else {
        codes_faux = 0;
        code_donne = 1;
        put(finValidite, 8, ini_value(card, "finValidite", value, sizeof value) ? value : "");
        put(typeCarte, 2, ini_value(card, "type", value, sizeof value) ? value : "");
        put(categorie, 2, ini_value(card, "categorie", value, sizeof value) ? value : "");
    }
    *codesFaux = (char) ('0' + codes_faux % 10);
    free(card);
    return result;
}

int Lec_IntroductionMstVitale(int session, int wait, int *etat, int *err) {
    if (!vitale_session(session)) return ERR_SESSION_INCONNUE;
    char *card = read_file(module_path, "vitale.xml");
    if (!card) return ERR_TIMEOUT;
    free(card);
    *etat = 0;
    return OK;
}

/* Copies the card's XML, without its <droits> blocks when identification only is asked. */
static int read_vitale(int session, char *out, int *length, int identification) {
    if (!vitale_session(session)) return ERR_SESSION_INCONNUE;
    char *card = read_file(module_path, "vitale.xml");
    if (!card) return ERR_CARTE_ABSENTE;
    char *start;
    while (identification && (start = strstr(card, "<droits>")) != NULL) {
        char *end = strstr(start, "</droits>");
        if (!end) break;
        memmove(start, end + strlen("</droits>"), strlen(end + strlen("</droits>")) + 1);
    }
    *length = snprintf(out, *length, "%s", card);
    free(card);
    return OK;
}

int Lec_LectureVitale(int sessionVitale, int sessionCps, char *out, int *length, int *err) {
    return read_vitale(sessionVitale, out, length, 0);
}

int Lec_LectureVitaleDonneesIdentification(int session, char *out, int *length, int *err) {
    return read_vitale(session, out, length, 1);
}
