/*
 * Stand-in for the touchless capture engine (libTouchlessCapture.so): the real native engine
 * can't be had here. It finds fingertips as the bright regions of a grey image.
 */
#ifndef TOUCHLESS_H
#define TOUCHLESS_H

#include <stdint.h>

#define TC_MAX_FINGERS 8

/* Finds the bright regions of a width x height grey image (rows `stride` bytes apart) and writes
 * their boxes as x, y, w, h into rects, left to right. Returns how many there are. */
int tc_find_regions(const uint8_t *grey, int width, int height, int stride, int *rects);

/* Orders count boxes left to right. */
void tc_sort_by_x(int *rects, int count);

#endif
