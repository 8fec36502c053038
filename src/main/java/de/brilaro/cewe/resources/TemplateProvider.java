/*
 * Looks up project templates: ids filtered by short name and article, optionally also by style,
 * and a template project by id returned as a Result that carries a DSErr on failure.
 */
package de.brilaro.cewe.resources;

import de.brilaro.projectmanager.Project;

import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * The project templates of the resource database.
 */
public interface TemplateProvider {
    Result<Project, DSErr> getTemplate(String id);

    List<String> getTemplates(String shortName, int articleId, String style);

    List<String> getTemplates(String shortName, int articleId);
}
