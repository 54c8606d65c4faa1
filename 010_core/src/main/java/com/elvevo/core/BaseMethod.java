package com.elvevo.core;

abstract class BaseMethod extends WNObject {
}
