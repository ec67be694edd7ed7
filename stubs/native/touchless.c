/*
 * Stand-in for the touchless capture engine (libTouchlessCapture.so): the real native engine
 * can't be had here. A fingertip is a 4-connected region brighter than the midpoint between the
 * image's darkest and brightest grey, large enough not to be noise.
 */
#include "touchless.h"

#include <stdlib.h>
#include <string.h>

/* Too little contrast means no hand in front of the camera. */
#define MIN_CONTRAST 64
/* A region smaller than this share of the image (1/500) is noise. */
#define MIN_AREA_DIVISOR 500

static int by_x(const void *a, const void *b) {
    return ((const int *) a)[0] - ((const int *) b)[0];
}

int tc_find_regions(const uint8_t *grey, int width, int height, int stride, int *rects) {
    int lo = 255, hi = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int v = grey[y * stride + x];
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
    }
    if (hi - lo < MIN_CONTRAST) return 0;
    int threshold = (lo + hi) / 2;

    int size = width * height;
    uint8_t *seen = calloc(size, 1);
    int *stack = malloc(sizeof(int) * size);
    int count = 0;
    for (int start = 0; start < size; start++) {
        if (seen[start] || grey[(start / width) * stride + start % width] <= threshold) continue;
        int top = 0, area = 0;
        int x0 = width, y0 = height, x1 = -1, y1 = -1;
        stack[top++] = start;
        seen[start] = 1;
        while (top > 0) {
            int p = stack[--top], x = p % width, y = p / width;
            area++;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            int next[4] = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int i = 0; i < 4; i++) {
                int q = next[i];
                if (q >= 0 && !seen[q] && grey[(q / width) * stride + q % width] > threshold) {
                    seen[q] = 1;
                    stack[top++] = q;
                }
            }
        }
        if (area * MIN_AREA_DIVISOR >= size && count < TC_MAX_FINGERS) {
            int *r = rects + 4 * count++;
            r[0] = x0;
            r[1] = y0;
            r[2] = x1 - x0 + 1;
            r[3] = y1 - y0 + 1;
        }
    }
    free(stack);
    free(seen);
    tc_sort_by_x(rects, count);
    return count;
}

void tc_sort_by_x(int *rects, int count) {
    qsort(rects, count, sizeof(int) * 4, by_x);
}
