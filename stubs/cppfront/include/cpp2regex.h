// Stand-in for cppfront's regex support header.
#ifndef CPP2REGEX_H
#define CPP2REGEX_H

#include "cpp2util.h"

#endif
