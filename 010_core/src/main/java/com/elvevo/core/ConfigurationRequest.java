package com.elvevo.core;

class ConfigurationRequest extends StandardRequest {
}
