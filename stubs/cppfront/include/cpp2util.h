// Stand-in for cppfront's support header: the standard headers that passed-through code needs.
#ifndef CPP2UTIL_H
#define CPP2UTIL_H

#include <cstddef>
#include <cstdint>
#include <iostream>
#include <memory>
#include <string>
#include <utility>
#include <vector>

#endif
