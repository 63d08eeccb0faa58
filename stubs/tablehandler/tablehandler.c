/*
 * Stand-in for the table-handler library (fullbit.dll) that sampl.lang.asl.AMPLExports loads; the real
 * one cannot be had. It exports funcadd_ASL and registers one handler, "tab", for plain text tables
 * whose first string ends in ".tab". Such a file holds a line of column names, then one line a row;
 * fields are separated by blanks, numbers are written as such and strings in single quotes where they
 * would otherwise read as a number or hold blanks or quotes.
 * Built by stubs/tablehandler/pom.xml to <build dir>/sampl/linux-<arch>/fullbit.dll.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The layout of the structs that AMPLExports, TableInfo and DBCol mirror (only the members used). */
typedef struct TableInfo TableInfo;
typedef struct AmplExports AmplExports;
typedef struct { double *dval; char **sval; } DbCol;
typedef int DbReadWrite(AmplExports *ae, TableInfo *TI);
enum { DB_Done = 0, DB_Refuse = 1, DB_Error = 2 };

struct TableInfo {
	int (*AddRows)(TableInfo *TI, DbCol *cols, long nrows);
	char *tname, **strings, **colnames;
	DbCol *cols;
	char *Missing, *Errmsg;
	void *Vinfo, *TMI;
	int nstrings, arity, ncols, flags;
	long nrows;
};

struct AmplExports {
	void *StdErr, *Addfunc;
	long ASLdate;
	void *FprintF, *PrintF, *SprintF, *VfprintF, *VsprintF, *Strtod, *Crypto, *asl, *AtExit, *AtReset;
	char *(*Tempmem)(void *TMI, size_t size);
	void (*Add_table_handler)(DbReadWrite *read, DbReadWrite *write, char *info, int flags, void *vinfo);
};

/* Sets TI->Errmsg in memory the caller keeps and returns DB_Error. */
static int error(AmplExports *ae, TableInfo *TI, const char *fmt, const char *arg)
{
	size_t n = strlen(fmt) + strlen(arg) + 1;
	TI->Errmsg = ae->Tempmem(TI->TMI, n);
	snprintf(TI->Errmsg, n, fmt, arg);
	return DB_Error;
}

static const char *file_name(TableInfo *TI)
{
	const char *s = TI->nstrings > 0 ? TI->strings[0] : "";
	size_t n = strlen(s);
	return n > 4 && strcmp(s + n - 4, ".tab") == 0 ? s : NULL;
}

static int is_number(const char *s, double *d)
{
	char *end;
	*d = strtod(s, &end);
	return *s && !isspace((unsigned char)*s) && *end == 0;
}

/* Reads the next field of line into a malloc'd string; *quoted tells whether it was quoted. */
static char *next_field(char **line, int *quoted)
{
	char *p = *line, *out, *q;
	while (isspace((unsigned char)*p))
		p++;
	if (!*p)
		return NULL;
	out = q = malloc(strlen(p) + 1);
	*quoted = *p == '\'' || *p == '"';
	if (*quoted) {
		char c = *p++;
		for (; *p && (*p != c || p[1] == c); p++)
			*q++ = *p == c ? *++p : *p;
		if (*p)
			p++;
	} else
		while (*p && !isspace((unsigned char)*p))
			*q++ = *p++;
	*q = 0;
	*line = p;
	return out;
}

static char *read_line(FILE *f)
{
	size_t cap = 256, n = 0;
	char *s = malloc(cap);
	int c;
	while ((c = getc(f)) != EOF && c != '\n') {
		if (n + 1 == cap)
			s = realloc(s, cap *= 2);
		s[n++] = (char)c;
	}
	s[n] = 0;
	if (c == EOF && n == 0) {
		free(s);
		return NULL;
	}
	return s;
}

static int tab_read(AmplExports *ae, TableInfo *TI)
{
	const char *name = file_name(TI);
	int ncols = TI->arity + TI->ncols, nfields = 0, i, j, quoted, rc = DB_Done;
	char *line, *p, *fields[1024];
	FILE *f;
	if (!name)
		return DB_Refuse;
	if (!(f = fopen(name, "r")))
		return error(ae, TI, "Cannot open %s", name);
	/* Which field of a line each table column comes from */
	int *pos = malloc(ncols * sizeof(int));
	line = read_line(f);
	for (p = line; line && nfields < 1024 && (fields[nfields] = next_field(&p, &quoted)); nfields++)
		;
	for (j = 0; j < ncols && rc == DB_Done; j++) {
		for (pos[j] = 0; pos[j] < nfields && strcmp(fields[pos[j]], TI->colnames[j]); pos[j]++)
			;
		if (pos[j] == nfields)
			rc = error(ae, TI, "No column %s in the table file", TI->colnames[j]);
	}
	for (i = 0; i < nfields; i++)
		free(fields[i]);
	free(line);
	double *dval = malloc(ncols * sizeof(double));
	char **sval = malloc(ncols * sizeof(char *));
	DbCol *cols = malloc(ncols * sizeof(DbCol));
	for (int row = 2; rc == DB_Done && (line = read_line(f)); row++) {
		int n = 0, isq[1024];
		for (p = line; n < 1024 && (fields[n] = next_field(&p, &isq[n])); n++)
			;
		if (n > 0 && n != nfields) {
			char num[32];
			snprintf(num, sizeof num, "%d", row);
			rc = error(ae, TI, "Wrong number of fields in line %s", num);
		}
		for (j = 0; n > 0 && rc == DB_Done && j < ncols; j++) {
			char *s = fields[pos[j]];
			sval[j] = !isq[pos[j]] && is_number(s, &dval[j]) ? NULL : s;
			cols[j].dval = &dval[j];
			cols[j].sval = &sval[j];
		}
		if (n > 0 && rc == DB_Done && TI->AddRows(TI, cols, 1))
			rc = DB_Error;
		for (i = 0; i < n; i++)
			free(fields[i]);
		free(line);
	}
	free(pos);
	free(dval);
	free(sval);
	free(cols);
	fclose(f);
	return rc;
}

static void write_string(FILE *f, const char *s)
{
	double d;
	if (*s && !is_number(s, &d) && !strpbrk(s, " \t\r\n'\"")) {
		fputs(s, f);
		return;
	}
	putc('\'', f);
	for (; *s; s++) {
		if (*s == '\'')
			putc('\'', f);
		putc(*s, f);
	}
	putc('\'', f);
}

static void write_number(FILE *f, double d)
{
	char buf[32];
	/* 15 digits where they read back as the same number (10, not 1e+01), else 17 */
	snprintf(buf, sizeof buf, "%.15g", d);
	if (strtod(buf, NULL) != d)
		snprintf(buf, sizeof buf, "%.17g", d);
	fputs(buf, f);
}

static int tab_write(AmplExports *ae, TableInfo *TI)
{
	const char *name = file_name(TI);
	int ncols = TI->arity + TI->ncols, j;
	FILE *f;
	if (!name)
		return DB_Refuse;
	if (!(f = fopen(name, "w")))
		return error(ae, TI, "Cannot write %s", name);
	for (j = 0; j < ncols; j++) {
		if (j)
			putc(' ', f);
		write_string(f, TI->colnames[j]);
	}
	putc('\n', f);
	for (long i = 0; i < TI->nrows; i++) {
		for (j = 0; j < ncols; j++) {
			DbCol *c = &TI->cols[j];
			if (j)
				putc(' ', f);
			if (c->sval && c->sval[i])
				write_string(f, c->sval[i]);
			else if (c->dval)
				write_number(f, c->dval[i]);
			else
				write_string(f, "");
		}
		putc('\n', f);
	}
	return fclose(f) ? error(ae, TI, "Cannot write %s", name) : DB_Done;
}

void funcadd_ASL(AmplExports *ae)
{
	static char info[] = "tab\nPlain text tables: a line of column names, then one line a row (files *.tab)";
	ae->Add_table_handler(tab_read, tab_write, info, 0, NULL);
}
