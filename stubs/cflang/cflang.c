/*
 * Stand-in for the engine's command-line build, not the engine: `cflang <dataset>` reads lines of
 * "<position>;<expected evaluation>" and prints one static evaluation a line, from White's side,
 * weighted by the defines of fast_evaluation.h. A position is 8 ranks separated by '/', Black's
 * back rank first, a digit for that many empty squares, and P H R F U K for pawn, horse, rook,
 * flanger, uni and king (upper case White, lower case Black).
 */
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include "fast_evaluation.h"

/* A define missing from the header counts as 0, so the rest can still be built and tuned. */
#ifndef EVAL_WEIGHT_MATRIX
#define EVAL_WEIGHT_MATRIX 0
#endif
#ifndef EVAL_WEIGHT_MOVEMENT
#define EVAL_WEIGHT_MOVEMENT 0
#endif
#ifndef EVAL_WEIGHT_PIECE_VALUE
#define EVAL_WEIGHT_PIECE_VALUE 0
#endif
#ifndef EVAL_WEIGHT_KINGS_EVAL
#define EVAL_WEIGHT_KINGS_EVAL 0
#endif
#ifndef EVAL_KINGS_WEIGHT_MULTIPLIER
#define EVAL_KINGS_WEIGHT_MULTIPLIER 0
#endif
#ifndef PIECE_VALUE_PAWN
#define PIECE_VALUE_PAWN 0
#endif
#ifndef PIECE_VALUE_HORSE
#define PIECE_VALUE_HORSE 0
#endif
#ifndef PIECE_VALUE_ROOK
#define PIECE_VALUE_ROOK 0
#endif
#ifndef PIECE_VALUE_FLANGER
#define PIECE_VALUE_FLANGER 0
#endif
#ifndef PIECE_VALUE_UNI
#define PIECE_VALUE_UNI 0
#endif
#ifndef PIECE_VALUE_KING
#define PIECE_VALUE_KING 0
#endif

static double piece_value(char piece) {
    switch (toupper(piece)) {
        case 'P': return PIECE_VALUE_PAWN;
        case 'H': return PIECE_VALUE_HORSE;
        case 'R': return PIECE_VALUE_ROOK;
        case 'F': return PIECE_VALUE_FLANGER;
        case 'U': return PIECE_VALUE_UNI;
        case 'K': return PIECE_VALUE_KING;
        default: return 0;
    }
}

/* Each feature is White's minus Black's. */
static double evaluate(const char *position) {
    char board[8][8] = {{0}};
    int rank = 0, file = 0;
    for (const char *c = position; *c && *c != ';' && rank < 8; c++) {
        if (*c == '/') {
            rank++;
            file = 0;
        } else if (isdigit((unsigned char) *c)) {
            file += *c - '0';
        } else if (isalpha((unsigned char) *c) && file < 8) {
            board[rank][file++] = *c;
        }
    }

    double material = 0, advancement = 0, mobility = 0, king_advancement = 0;
    for (int r = 0; r < 8; r++) {
        for (int f = 0; f < 8; f++) {
            char piece = board[r][f];
            if (!piece) continue;
            int side = isupper((unsigned char) piece) ? 1 : -1;
            int ranks_advanced = side > 0 ? 7 - r : r;
            int free_squares = (r > 0 && !board[r - 1][f]) + (r < 7 && !board[r + 1][f])
                + (f > 0 && !board[r][f - 1]) + (f < 7 && !board[r][f + 1]);
            material += side * piece_value(piece);
            advancement += side * ranks_advanced;
            mobility += side * free_squares;
            if (toupper(piece) == 'K') king_advancement += side * ranks_advanced;
        }
    }
    return EVAL_WEIGHT_PIECE_VALUE * material + EVAL_WEIGHT_MATRIX * advancement
        + EVAL_WEIGHT_MOVEMENT * mobility
        + EVAL_WEIGHT_KINGS_EVAL * EVAL_KINGS_WEIGHT_MULTIPLIER * king_advancement;
}

int main(int argc, char **argv) {
    FILE *dataset = argc == 2 ? fopen(argv[1], "r") : NULL;
    if (!dataset) {
        fprintf(stderr, "cflang: cannot read dataset %s\n", argc == 2 ? argv[1] : "(none given)");
        return 1;
    }
    char line[1024];
    while (fgets(line, sizeof line, dataset)) {
        if (line[strspn(line, " \t\r\n")] == '\0') continue;
        printf("%.3f\n", evaluate(line));
    }
    fclose(dataset);
    return 0;
}
