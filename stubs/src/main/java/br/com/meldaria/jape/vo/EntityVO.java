// Stand-in for the host: the value object type the persistence layer takes and gives (DynamicVO implements it).
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
