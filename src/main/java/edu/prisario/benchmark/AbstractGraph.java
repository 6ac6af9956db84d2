/*
 * Builds a constraint problem instance as an XML tree and writes it to a file. generate first has
 * the subclass make its constraints, then adds the presentation and the five subclass-built
 * sections under one instance element, in a fixed order, and pretty-prints the document to the
 * given path.
 */
package edu.prisario.benchmark;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A problem generator: subclasses make the constraints and the instance's parts, which
 * generate assembles and writes.
 */
public abstract class AbstractGraph {
	protected String name;
	/**
	 * Written as the presentation's type attribute; a subclass may overwrite it before generate
	 * runs.
	 */
	protected String type = "DCOP";
	protected int nbAgent;
	protected double density;
	protected int minCost;
	protected int maxCost;

	public AbstractGraph(String name, int nbAgent, double density, int minCost, int maxCost) {
		this.name = name;
		this.nbAgent = nbAgent;
		this.density = density;
		this.minCost = minCost;
		this.maxCost = maxCost;
	}

	public Element getPresentation() {
		Element presentation = new Element("presentation");
		presentation.setAttribute("name", name);
		presentation.setAttribute("type", type);
		// Costs are minimised, so maximize is always false.
		presentation.setAttribute("maximize", "false");
		presentation.setAttribute("format", "XCSP 2.1_FRODO");
		return presentation;
	}

	public abstract Element getAgents();

	public abstract Element getDomains();

	public abstract Element getVariables();

	public abstract Element getRelations();

	public abstract Element getConstraints();

	public abstract void generateConstraint();

	/**
	 * Generates the constraints, then writes the instance to path.
	 */
	public void generate(String path) throws IOException {
		generateConstraint();
		Element instance = new Element("instance");
		instance.addContent(getPresentation());
		instance.addContent(getAgents());
		instance.addContent(getDomains());
		instance.addContent(getVariables());
		instance.addContent(getRelations());
		instance.addContent(getConstraints());
		// The stream is closed when writing ends, also when the output throws an IOException,
		// which generate passes on.
		try (OutputStream out = new FileOutputStream(path)) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(instance), out);
		}
	}
}
