/*
 * Stand-in for the engine's evaluation header: only the weights that the tuner edits, read by the
 * stand-in engine in cflang/cflang.c.
 */
#ifndef FAST_EVALUATION_H
#define FAST_EVALUATION_H

#define EVAL_WEIGHT_MATRIX 10.0
#define EVAL_WEIGHT_MOVEMENT 5.0
#define EVAL_WEIGHT_PIECE_VALUE 1.0
#define EVAL_WEIGHT_KINGS_EVAL 2.0
#define EVAL_KINGS_WEIGHT_MULTIPLIER 4.0
#define PIECE_VALUE_PAWN 100.0
#define PIECE_VALUE_HORSE 300.0
#define PIECE_VALUE_ROOK 500.0
#define PIECE_VALUE_FLANGER 400.0
#define PIECE_VALUE_UNI 900.0
#define PIECE_VALUE_KING 1000.0

#endif
