/*
 * Empty abstract base type that ConfigManager extends, declaring no members.
 */
package com.alrovik.karthusorianna.config;

public abstract class ConfigBase {

}
